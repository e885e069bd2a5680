/*
 * Turns a list of bids into an ordered ad pod, or returns null so the caller renders a single
 * slot. parse needs at least two bids and a pod marker from isPod before it maps each bid through
 * toSlot. toSlot reads the slot's sequence, ad type, end card and tracking URLs from that bid's
 * raw JSON. Every JSON read goes through ext, which parses the string again on each call. A
 * malformed string throws there, and parse's catch turns the error into null. The object keeps no
 * state beyond constants, so calls need no set order.
 */
package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import net.almenex.renderer.internal.AdType
import net.almenex.renderer.internal.EndCardTemplateBuilder
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

/**
 * Parses pod markers out of the per-bid JSON `ext` objects.
 *
 * - An `adpod_config` object or a top-level `pod_seq` in any bid's non-blank `ext` →
 *   treated as a pod.
 * - `pod_seq` (inside `adpod_config` or top-level in `ext`) → ordering. Returned slots are sorted
 *   by `pod_seq` ascending; a slot missing its `seq` is kept but logged and placed last, in
 *   arrival order. At most [MAX_SLOTS] slots are returned.
 *
 * Returns null when the response is not a pod — the caller falls back to single-slot rendering. A
 * duplicate `pod_seq` across two bids makes the response invalid as a pod: it's rejected and
 * single-slot fallback is used instead.
 *
 * Also renders `ext.defaultendcard` into [PodSlot.endCardAdm].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object PodResponseParser {

    private const val TAG = "PodResponseParser"
    /**
     * isPod and podSeq both read these keys, so the marker test and the ordering look at the same
     * fields.
     */
    private const val KEY_ADPOD_CONFIG = "adpod_config"
    private const val KEY_POD_SEQ = "pod_seq"

    /**
     * [jsonString] is the raw per-bid JSON object. When it is null or blank, that bid simply
     * contributes no `pod_seq`.
     */
    data class PodBid(
        val adm: String?,
        val width: Int,
        val height: Int,
        val jsonString: String?,
        /**
         * Ad-server-provided bidder identifier. Null when the ad server didn't supply one.
         */
        val bidderId: String? = null,
        val burl: String? = null,
        val crid: String? = null,
        val bdp: Double? = null
    )

    /**
     * toSlot builds every PodSlot and drops bids with a null or blank adm, so adm here is never
     * blank. seq stays null when no source carries pod_seq.
     */
    data class PodSlot(
        val adm: String,
        val width: Int,
        val height: Int,
        val seq: Int?,
        val isVideo: Boolean,
        val endCardAdm: String? = null,
        val bidderId: String? = null,
        val burl: String? = null,
        val crid: String? = null,
        val bdp: Double? = null,
        val impPixelUrl: String? = null,
        val viewLoggingUrls: List<String> = emptyList(),
        val clickLoggingUrls: List<String> = emptyList(),
        val endCardImpUrls: List<String> = emptyList(),
        val endCardViewUrls: List<String> = emptyList()
    )

    /**
     * One bid can never form a pod. Example: three bids with pod_seq 2, none and 1 come out as
     * slots ordered 1, 2, then the one without a seq.
     */
    fun parse(bids: List<PodBid>): List<PodSlot>? {
        if (bids.size < 2) return null
        return try {
            val isPodResponse = isPod(bids)
            if (!isPodResponse) return null

            // The index is the bid's position in the input list, so the log messages point at
            // input bids even after earlier bids were dropped.
            val slots = bids.mapIndexedNotNull { index, bid ->
                val slot = toSlot(bid)
                when {
                    slot == null ->
                        MNetLogger.e(TAG, "bid[$index] dropped from pod (no adm)")
                    slot.seq == null ->
                        MNetLogger.e(
                            TAG,
                            "bid[$index] has no pod_seq — keeping it, ordered by arrival"
                        )
                }
                slot
            }
            // This counts slots after bids without an adm were dropped. Two bids where one has a
            // marker but the other has no adm end here even though isPod returned true.
            if (slots.size < 2) {
                MNetLogger.e(TAG, "pod markers present but fewer than 2 bids carry an adm — not a pod")
                return null
            }
            // A duplicate pod_seq across two bids means the response isn't a valid pod — reject
            // it outright so the caller falls back to single-slot rendering.
            val duplicateSeqs = slots.mapNotNull { it.seq }
                .groupingBy { it }.eachCount().filterValues { count -> count > 1 }
            // Example: seqs 1, 3, 1 count to {1=2}, so the response is rejected. Null seqs are
            // left out first, so several slots without a seq never count as duplicates.
            if (duplicateSeqs.isNotEmpty()) {
                MNetLogger.e(TAG, "duplicate pod_seq ${duplicateSeqs.keys.sorted()} across bids — treating as not a pod")
                return null
            }
            // Slots missing a pod_seq are sorted last (null > any Int); the sort is stable, so
            // those slots keep their arrival order among themselves.
            val sortedSlots = slots.sortedWith(compareBy(nullsLast()) { it.seq })
            // This only logs, and take below does the cut. take keeps the lowest seqs and drops
            // unsequenced slots first because they sort last. Example: seqs 1 to 5 plus one null
            // keep only 1 to 4.
            if (sortedSlots.size > MAX_SLOTS) {
                MNetLogger.e(TAG, "pod has ${sortedSlots.size} slots; cap is $MAX_SLOTS — dropping pod_seq ${sortedSlots.drop(MAX_SLOTS).map { it.seq }}")
            }
            sortedSlots.take(MAX_SLOTS)
        } catch (ex: Exception) {
            // A pod-marker inspection failure falls back to single-slot rendering (same result
            // as a non-pod response) rather than crashing.
            MNetLogger.e(TAG, "Failed to parse pod response: ${ex.message}")
            null
        }
    }

    /**
     * One bid with a marker makes the whole list a pod. isNull is true for both a missing key and
     * a JSON null, so a null pod_seq is not a marker. An adpod_config that is not an object is not
     * one either.
     */
    private fun isPod(bids: List<PodBid>): Boolean {
        return bids.any { bid ->
            val ext = ext(bid.jsonString) ?: return@any false
            ext.optJSONObject(KEY_ADPOD_CONFIG) != null || !ext.isNull(KEY_POD_SEQ)
        }
    }

    /**
     * The checks run in order, so an adm containing both "<VAST" and "mraid.js" is typed VAST and
     * marked as video. MRAID and STATIC both leave isVideo false.
     */
    private fun toSlot(bid: PodBid): PodSlot? {
        val adm = bid.adm?.takeIf { it.isNotBlank() } ?: return null
        val seq = podSeq(bid.jsonString)
        val adType = when {
            adm.contains("<VAST", ignoreCase = true) -> AdType.VAST
            adm.contains("mraid.js", ignoreCase = true) -> AdType.MRAID
            else -> AdType.STATIC
        }
        val isVideo = adType == AdType.VAST
        // The logging parser gets the whole bid JSON, while the end-card tracker lists below are
        // read from the ext object only.
        val logging = ServerLoggingParser.parse(bid.jsonString)
        return PodSlot(
            adm = adm,
            width = bid.width,
            height = bid.height,
            seq = seq,
            isVideo = isVideo,
            endCardAdm = endCardAdm(bid.jsonString),
            bidderId = bid.bidderId,
            burl = bid.burl,
            crid = bid.crid,
            bdp = bid.bdp,
            impPixelUrl = logging.impPixelUrl,
            viewLoggingUrls = logging.viewUrls,
            clickLoggingUrls = logging.clickUrls,
            endCardImpUrls = EventTrackerParser.urlsFor(ext(bid.jsonString), EventTrackerParser.EVENT_IMPRESSION),
            endCardViewUrls = EventTrackerParser.urlsFor(ext(bid.jsonString), EventTrackerParser.EVENT_VIEWABLE)
        )
    }

    /**
     * Reads `ext.defaultendcard` from a bid's JSON and renders it through
     * [EndCardTemplateBuilder], substituting each macro with its rendered value. Returns null
     * when there is no end card or its `adm` is blank.
     */
    private fun endCardAdm(jsonString: String?): String? {
        // A missing ext, or a defaultendcard that is not an object, returns null here.
        val defaultEndCard = ext(jsonString)?.optJSONObject("defaultendcard") ?: return null
        // optString gives an empty string for a missing key, so takeIf makes missing and blank
        // fields null alike.
        val adm = defaultEndCard.optString("adm").takeIf { it.isNotBlank() } ?: return null
        // The fold replaces macros one after another in the running text, so a rendered value that
        // holds a later macro's tag may have that tag replaced as well.
        val template = EndCardTemplateBuilder.buildTemplate(
            DefaultEndCardSpec(
                adm,
                defaultEndCard.optString("cta_text").takeIf { it.isNotBlank() },
                defaultEndCard.optString("cta_url").takeIf { it.isNotBlank() },
                defaultEndCard.optString("image").takeIf { it.isNotBlank() },
                defaultEndCard.optString("title").takeIf { it.isNotBlank() },
                defaultEndCard.optString("body").takeIf { it.isNotBlank() },
                defaultEndCard.optString("adomain").takeIf { it.isNotBlank() }
            )
        )
        // Replace each macro token in the template with its rendered text value.
        return template.macros.entries.fold(template.template) { acc, (tag, rendered) ->
            acc.replace(tag, rendered)
        }
    }

    /**
     * The first source with a non-null pod_seq wins, so adpod_config overrides the value at the
     * top of ext. Example: adpod_config {pod_seq: 2} with ext pod_seq 5 gives 2. An adpod_config
     * without pod_seq falls through to ext. optInt turns a non-numeric value into 0.
     */
    private fun podSeq(jsonString: String?): Int? =
        podConfigSources(jsonString).firstNotNullOfOrNull { config -> config.takeUnless { it.isNull(KEY_POD_SEQ) }?.optInt(KEY_POD_SEQ) }

    /**
     * The JSONObjects that may carry a pod marker for one bid, in priority order:
     *  1. `bid.ext.adpod_config` — nested under the bid's own `ext`.
     *  2. `bid.ext` — top-level under the bid's `ext`.
     */
    private fun podConfigSources(jsonString: String?): List<JSONObject> {
        // Without ext there are no sources, so podSeq returns null. listOfNotNull skips
        // adpod_config when it is absent or not an object.
        val bidExt = ext(jsonString) ?: return emptyList()
        return listOfNotNull(
            bidExt.optJSONObject(KEY_ADPOD_CONFIG), // (1) nested under the bid's own ext
            bidExt // (2) top-level under the bid's ext
        )
    }

    /**
     * The `ext` object of a raw bid JSON, or null when the JSON is null or blank.
     */
    private fun ext(jsonString: String?): JSONObject? {
        // Blank input returns null early. A non-blank string that is not a JSON object makes the
        // constructor throw JSONException, which only parse catches.
        if (jsonString.isNullOrBlank()) return null
        return JSONObject(jsonString).optJSONObject("ext")
    }

    /**
     * parse applies this cap after sorting, so it limits the lowest-sequenced slots that are kept.
     */
    private const val MAX_SLOTS = 4
}
