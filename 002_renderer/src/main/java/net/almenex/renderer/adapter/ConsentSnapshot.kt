/*
 * Turns the five IAB consent keys in the app's default preferences into one immutable value. read
 * first obtains the preferences, then builds every field inside a single runCatching, so a failure
 * on any one key discards the whole result instead of returning a partial snapshot. Nothing is
 * cached: each call re-reads the preferences.
 */
package net.almenex.renderer.adapter

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

/**
 * Data class capturing a snapshot of IAB consent signals from [SharedPreferences].
 *
 * Consent signals are read from [PreferenceManager.getDefaultSharedPreferences]:
 * - TCF v2 keys: `IABTCF_gdprApplies` (Int 0/1), `IABTCF_TCString` (String).
 * - USPrivacy key: `IABUSPrivacy_String` (String).
 * - GPP keys: `IABGPP_HDR_GppString` (String), `IABGPP_GppSID` (String).
 *
 * All fields are nullable — each is `null` when the corresponding key is absent.
 *
 * Read failures (any Throwable) return [EMPTY] rather than throwing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class ConsentSnapshot(
    val gdprApplies: Boolean?,
    val tcString: String?,
    val usPrivacyString: String?,
    val gppString: String?,
    val gppSid: String?,
) {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    companion object {
        /**
         * A misspelt key raises no error; contains and getString just report it absent, so the
         * matching field comes back null.
         */
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val KEY_TC_STRING = "IABTCF_TCString"
        private const val KEY_US_PRIVACY = "IABUSPrivacy_String"
        private const val KEY_GPP_STRING = "IABGPP_HDR_GppString"
        private const val KEY_GPP_SID = "IABGPP_GppSID"

        /** All-null fallback returned on any read error. */
        private val EMPTY = ConsentSnapshot(
            gdprApplies = null,
            tcString = null,
            usPrivacyString = null,
            gppString = null,
            gppSid = null,
        )

        /**
         * Reads consent signals from the default shared preferences of
         * [context]'s application context.
         *
         * `IABTCF_gdprApplies` is read as `Int` — `1 → true`, any other
         * stored value `→ false`, missing `→ null`. Blank strings are
         * treated as absent.
         *
         * Any failure, either obtaining the preferences or reading a value,
         * returns [EMPTY].
         *
         * @param context Application or Activity context.
         * @return A [ConsentSnapshot] with present fields set to their values and absent fields `null`.
         */
        @JvmStatic
        fun read(context: Context): ConsentSnapshot {
            // Getting the preferences is guarded on its own so the early return skips the field
            // reads; both failure paths hand back the same EMPTY instance.
            val prefs: SharedPreferences = try {
                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            } catch (_: Throwable) {
                return EMPTY
            }
            return runCatching {
                // gdprApplies checks contains first because getInt's default of 0 alone would turn
                // a missing key into false rather than null.
                ConsentSnapshot(
                    gdprApplies = if (!prefs.contains(KEY_GDPR_APPLIES)) {
                        null
                    } else {
                        // getInt throws ClassCastException when the key holds another type, such
                        // as a String, and getOrDefault then yields EMPTY for every field; a
                        // stored 2 gives false, a stored 1 gives true.
                        prefs.getInt(KEY_GDPR_APPLIES, 0) == 1
                    },
                    // Treat blank strings as absent.
                    tcString = prefs.getString(KEY_TC_STRING, null)?.takeIf { it.isNotBlank() },
                    usPrivacyString = prefs.getString(KEY_US_PRIVACY, null)?.takeIf { it.isNotBlank() },
                    gppString = prefs.getString(KEY_GPP_STRING, null)?.takeIf { it.isNotBlank() },
                    gppSid = prefs.getString(KEY_GPP_SID, null)?.takeIf { it.isNotBlank() },
                )
            }.getOrDefault(EMPTY)
        }
    }
}
