/*
 * Reads the IAB consent strings stored in default shared preferences, plus the advertising-ID
 * limit-tracking flag, and flattens them into one map of 0/1 or Y/N flags and raw strings. Blank
 * strings count as absent.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.preference.PreferenceManager

/** Builds the consent parameter map (GDPR/GPP/USP/LMT/COPPA) from the IAB values in shared preferences. */
internal class QueryParamProvider(
  context: Context,
  private val trackingProvider: AdvertisingIdProvider2,
  coppaEnabled: Boolean?,
) {
  private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  private val coppaEnabled = coppaEnabled ?: false

  /** Assembles the consent map, calling the advertising-Id provider for LMT. */
  suspend fun collectConsentParams(): Map<String, Any?> {
    val tracking = trackingProvider.fetchAdvertisingId()
    // One flag feeds three keys: lmt_status and lmt_applied as Y/N, and lmt_enf as 1/0.
    val lmtEnforced = if (tracking.isLimitAdTrackingEnabled) 1 else 0

    val uspString = prefs.getString("IABUSPrivacy_String", null)?.takeIf { it.isNotBlank() }
    val gppString = prefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() }
    val gppSid = prefs.getString("IABGPP_GppSID", null)?.takeIf { it.isNotBlank() }
    // Section IDs are split on underscore or comma, and non-numeric parts are dropped. Example:
    // "2_7" yields [2, 7], and 7 falls in 7..27, so the result is enforced.
    val mspaEnforced = gppSid?.split(Regex("[_,]"))?.mapNotNull { it.trim().toIntOrNull() }?.any { it in 7..27 } == true

    return mapOf(
      "gdpr" to prefs.getInt("IABTCF_gdprApplies", 0),
      "coppa_enf" to if (coppaEnabled) 1 else 0,
      "lmt_status" to if (lmtEnforced != 0) "Y" else "N",
      "lmt_applied" to if (lmtEnforced != 0) "Y" else "N",
      "lmt_enf" to lmtEnforced,
      "dnt_enf" to 0,
      "usp_status" to if (uspString != null) 1 else 0,
      "usp_enf" to (if (uspString != null && uspString.length >= 3) {
        // The third character decides the flag: "1YYN" gives 1 and "1YNN" gives 0. Shorter strings
        // give 0.
        if (uspString[2] == 'Y' || uspString[2] == 'y') 1 else 0
      } else {
        0
      }),
      "gpp_present" to if (gppString != null) 1 else 0,
      "mspa_enforced" to if (mspaEnforced) 1 else 0,
      "gdpr_str" to prefs.getString("IABTCF_TCString", null)?.takeIf { it.isNotBlank() },
      "usp_str" to uspString,
      "gpp_str" to gppString,
    )
  }
}
