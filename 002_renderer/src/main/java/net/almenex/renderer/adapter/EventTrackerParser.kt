/*
 * Filters an OpenRTB bid's ext.eventtrackers array to the URLs for one event code, returning a new
 * list and skipping malformed entries rather than throwing.
 */
package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import org.json.JSONObject

/**
 * Helper for extracting impression and viewable URLs from an OpenRTB bid's
 * `ext.eventtrackers` array.
 *
 * A single bid may have multiple entries with the same `event` value.
 *
 * Event type constants:
 *
 * - `EVENT_IMPRESSION = 1` — impression.
 * - `EVENT_VIEWABLE   = 4` — viewable.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object EventTrackerParser {
    const val EVENT_IMPRESSION: Int = 1
    const val EVENT_VIEWABLE: Int = 4

    /**
     * Returns URL strings for every `eventtrackers[]` entry whose `event`
     * matches [eventType], in array order. Blank URLs are skipped.
     */
    fun urlsFor(ext: JSONObject?, eventType: Int): List<String> {
        val arr = ext?.optJSONArray("eventtrackers") ?: return emptyList()
        val result = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val tracker = arr.optJSONObject(i) ?: continue
            // A missing event falls back to -1, which matches neither constant, so the entry is
            // dropped.
            if (tracker.optInt("event", -1) != eventType) continue
            // optString yields an empty string for a missing url, so such entries fall to the
            // blank check; duplicate URLs are kept.
            val url = tracker.optString("url")
            if (url.isNotBlank()) result += url
        }
        return result
    }
}
