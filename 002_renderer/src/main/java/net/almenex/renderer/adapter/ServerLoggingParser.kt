/*
 * Reads tracking URLs from a bid's JSON: view and click lists under ext.logging, and an impression
 * pixel under ext.prebid.events.imp. parse walks the tree with opt lookups, so any missing level
 * gives an empty list or null rather than an error. Only JSON that cannot be parsed reaches the
 * catch.
 */
package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

/**
 * Parses server-side tracking URLs from a bid JSON string.
 *
 * Supports both `ext.logging` (view/click arrays) and `ext.prebid.events` (imp pixel).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ServerLoggingParser {

    private const val TAG = "ServerLoggingParser"

    data class Result(
        val viewUrls: List<String>,
        val clickUrls: List<String>,
        val impPixelUrl: String?
    ) {
        companion object {
            val EMPTY = Result(emptyList(), emptyList(), null)
        }
    }

    /**
     * Parses tracking URLs from a bid JSON string.
     *
     * @param bidJsonString raw JSON bid
     * @return parsed result; [Result.EMPTY] on null, blank, or malformed input
     */
    fun parse(bidJsonString: String?): Result {
        if (bidJsonString.isNullOrBlank()) return Result.EMPTY

        return try {
            val root = JSONObject(bidJsonString)
            val ext = root.optJSONObject("ext") ?: return Result.EMPTY

            val logging = ext.optJSONObject("logging")
            val prebid = ext.optJSONObject("prebid")

            // optString gives an empty string for a missing key, so takeIf turns a missing or
            // blank imp into null.
            val impPixelUrl = prebid
                ?.optJSONObject("events")
                ?.optString("imp")
                ?.takeIf { it.isNotBlank() }

            val viewUrls = logging?.extractUrlArray("view") ?: emptyList()
            val clickUrls = logging?.extractUrlArray("click") ?: emptyList()

            Result(viewUrls, clickUrls, impPixelUrl)
        } catch (e: Exception) {
            // The error is logged and swallowed, so a bad bid returns EMPTY instead of throwing to
            // the caller.
            MNetLogger.e(TAG, "Failed to parse bid ext: ${e.message}")
            Result.EMPTY
        }
    }

    private fun JSONObject.extractUrlArray(key: String): List<String> {
        val arr = optJSONArray(key) ?: return emptyList()
        // Null or blank entries are dropped, so ["a", ""] gives ["a"].
        return (0 until arr.length())
            .mapNotNull { i -> if (arr.isNull(i)) null else arr.optString(i, null)?.takeIf(String::isNotBlank) }
    }
}
