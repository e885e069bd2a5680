/*
 * Builds a flat map of privacy and tracking signals from the advertising-ID provider and IAB
 * values in default SharedPreferences. collectConsent suspends on the ID lookup, then reads TCF,
 * US Privacy and GPP keys, treating blank strings as absent. A null coppa counts as off.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class ConsentCollector(
    context: Context,
    private val advertisingIdProvider: CoroutineBody,
    coppa: Boolean?,
) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val coppaEnabled: Boolean = coppa ?: false

    suspend fun collectConsent(): Map<String, Any?> {
        val adInfo = advertisingIdProvider.getAdvertisingId()
        val lmtEnabled = adInfo.isLimitAdTrackingEnabled
        val lmtState = if (lmtEnabled) 1 else 0

        // TCF / GDPR applicability as stored by the CMP
        val gdprPref = prefs.getInt("IABTCF_gdprApplies", 0)
        // The gdprApplies value is passed through as stored, or 0 when the key is missing.
        val gdprStatus = gdprPref

        // US Privacy string; enforced when its third character is 'Y'
        val uspStatus = prefs.getString("IABUSPrivacy_String", null)?.takeIf { it.isNotBlank() } != null
        val uspStr = prefs.getString("IABUSPrivacy_String", null)?.takeIf { it.isNotBlank() }
        // Null or strings shorter than three characters are not enforced; lowercase y also counts.
        // Example: "1YYN" has 'Y' at index 2, so it is enforced.
        val uspEnforced = uspStr?.let { it.length >= 3 && (it[2] == 'Y' || it[2] == 'y') } ?: false

        // GPP; MSPA applies when any listed section id lies in 7..27
        val gppHeaderPresent = prefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() } != null
        // Ids may be split by underscores or commas and non-numeric pieces are dropped. Example:
        // "2_7" gives [2, 7], and 7 sets mspa_enforced to 1.
        val gppSidValues = prefs.getString("IABGPP_GppSID", null)
            ?.takeIf { it.isNotBlank() }
            ?.split("[_,]".toRegex())
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()
        val mspaLocalOptOut = if (gppSidValues.any { it in 7..27 }) 1 else 0

        // Raw consent strings, null when absent or blank
        val tcfDataStr = prefs.getString("IABTCF_TCString", null)?.takeIf { it.isNotBlank() }

        val uspDataStr = uspStr

        val gppDataStr = prefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() }

        // lmt_status and lmt_applied always carry the same Y/N value, dnt_enf is always 0, and the
        // three _str entries may be null.
        return mapOf(
            "gdpr" to gdprStatus,
            "coppa_enf" to if (coppaEnabled) 1 else 0,
            "lmt_status" to if (lmtEnabled) "Y" else "N",
            "lmt_applied" to if (lmtEnabled) "Y" else "N",
            "lmt_enf" to lmtState,
            "dnt_enf" to 0,
            "usp_status" to (if (uspStatus) 1 else 0),
            "usp_enf" to (if (uspEnforced) 1 else 0),
            "gpp_present" to (if (gppHeaderPresent) 1 else 0),
            "mspa_enforced" to mspaLocalOptOut,
            "gdpr_str" to tcfDataStr,
            "usp_str" to uspDataStr,
            "gpp_str" to gppDataStr,
        )
    }
}
