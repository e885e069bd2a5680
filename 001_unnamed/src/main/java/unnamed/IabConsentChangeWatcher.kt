/*
 * Reacts to writes of IAB consent keys in the app's default SharedPreferences by logging the key
 * and calling onChange. The listener field only takes effect once it is registered on prefs.
 */
package unnamed

import android.content.SharedPreferences
import android.content.Context
import android.preference.PreferenceManager
import net.almenex.renderer.logging.MNetLogger

/**
 * Holds a listener for the IAB-standard SharedPreferences keys that calls [onChange]
 * whenever one of those keys changes.
 */
internal class IabConsentChangeWatcher(
    context: Context,
    val onChange: () -> Unit,
) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Changes to any key outside IAB_KEYS are ignored, so unrelated preference writes never
     * trigger onChange.
     */
    val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in IAB_KEYS) {
                MNetLogger.d(
                    "IabConsentChangeWatcher",
                    "IAB key changed: $key \u2014 invalidating consent cache",
                )
                onChange()
            }
        }

    companion object {
        /**
         * Key names are matched exactly and case-sensitively. They cover the TCF consent fields,
         * the US Privacy string, and the GPP string and section IDs.
         */
        val IAB_KEYS: Set<String> =
            setOf(
                "IABTCF_gdprApplies",
                "IABTCF_VendorConsents",
                "IABTCF_VendorLegitimateInterests",
                "IABTCF_PurposeConsents",
                "IABTCF_PurposeLegitimateInterests",
                "IABTCF_TCString",
                "IABUSPrivacy_String",
                "IABGPP_HDR_GppString",
                "IABGPP_GppSID",
            )
    }
}
