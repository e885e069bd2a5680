/*
 * Reads the list of GPP section IDs from the app's default shared preferences and splits a GPP
 * string into per-section payloads matched to those IDs by position. The output of readSids is
 * the sidList that extractPayload expects, and both must come from the same consent data for the
 * counts to line up. isFlagSet then checks single '0'/'1' characters of a field string.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import net.almenex.renderer.logging.MNetLogger

/**
 * Reads the IAB Global Privacy Platform (GPP) section IDs from the default shared preferences
 * and extracts section payloads from a GPP string.
 */
internal class GppConsentStore(
    context: Context,
    orientedForEEA: Boolean?,
) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val consentParser = SegmentParser()
    /**
     * A null argument is stored as false.
     */
    val enabled: Boolean = orientedForEEA ?: false

    /** Parses `IABGPP_GppSID` into a sorted list of distinct section IDs; empty when unset or blank. */
    fun readSids(): List<Int> {
        val sid = prefs.getString(GPP_SID_KEY, null)?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        // Splits on underscores or commas and drops parts that are not integers, so "7_2,x,7"
        // becomes [2, 7].
        return sid.split(Regex("[_,]"))
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct()
            .sorted()
    }

    companion object {
        private const val GPP_SID_KEY = "IABGPP_GppSID"

        @JvmField
        val GPP_SID_GROUP_ONE = intArrayOf(1, 3, 4)

        @JvmField
        val GPP_SID_GROUP_TWO = intArrayOf(2, 7, 9, 10)

        /**
         * The first '~' segment is treated as a header and dropped, and the remaining payloads
         * pair with sidList by index. For "H~A.z~B" with sidList [2, 7] and targetSid 7, the
         * result is "B". The result is null when there are fewer than two segments, when the
         * counts differ, or when targetSid is not listed. Only the text before the first '.' is
         * returned.
         */
        internal fun extractPayload(gppString: String, sidList: List<Int>, targetSid: Int): String? {
            val segments = gppString.split("~").filter { it.isNotBlank() }
            if (segments.size < 2) return null
            val payloadSegments = segments.drop(1)
            if (payloadSegments.size != sidList.size) {
                MNetLogger.d(
                    "ConsentGate",
                    "GPP mismatch: ${sidList.size} SIDs but ${payloadSegments.size} payloads",
                )
                return null
            }
            val idx = sidList.indexOf(targetSid)
            if (idx < 0 || idx >= payloadSegments.size) return null
            return payloadSegments[idx].substringBefore('.')
        }

        /** 1-based bit check ('1' = set), bound-checked. */
        internal fun isFlagSet(fieldData: String, bitOne: Int): Boolean =
            fieldData.length >= bitOne && fieldData[bitOne - 1] == '1'
    }
}
