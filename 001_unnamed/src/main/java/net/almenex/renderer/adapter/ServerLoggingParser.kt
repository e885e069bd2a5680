/*
 * Reads view and click URL lists from a bid's ext.logging object, with parse as the entry point
 * and extractUrlArray used once per list. Blank input, missing levels and parse exceptions all
 * yield the shared empty result rather than throwing.
 */
package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

/**
 * Parses ext.logging tracker URL arrays from bid JSON.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object ServerLoggingParser {

    private const val TAG = "ServerLoggingParser"

    data class Result(
        val viewUrls: List<String>,
        val clickUrls: List<String>,
    ) {
        companion object {
            val EMPTY = Result(emptyList(), emptyList())
        }
    }

    private fun extractUrlArray(logging: JSONObject, key: String): List<String> {
        val array = logging.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull {
            // Entries that optString cannot turn into a string are skipped, and so are blank ones,
            // so ["u", "", " "] becomes ["u"].
            array.optString(it, null)?.takeIf { url -> url.isNotBlank() }
        }
    }

    fun parse(bidJsonString: String?): Result {
        if (bidJsonString.isNullOrBlank()) return Result.EMPTY
        return try {
            val bid = JSONObject(bidJsonString)
            // A bid with no ext object, or an ext with no logging object, returns EMPTY without
            // logging anything, unlike the exception path.
            val ext = bid.optJSONObject("ext") ?: return Result.EMPTY
            val logging = ext.optJSONObject("logging") ?: return Result.EMPTY
            Result(
                viewUrls = extractUrlArray(logging, "view"),
                clickUrls = extractUrlArray(logging, "click"),
            )
        } catch (e: Exception) {
            MNetLogger.e(TAG, "Failed to parse ext.logging: ${e.message}")
            Result.EMPTY
        }
    }
}
