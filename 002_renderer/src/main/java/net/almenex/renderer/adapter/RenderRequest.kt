package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import net.almenex.renderer.internal.FriendlyObstructionSpec

/**
 * A request to render an ad, passed through the renderer adapter chain.
 *
 * @param adm The ad markup
 * @param size The container size (width, height)
 * @param crid The creative ID from the bid response
 * @param bdp The bidder's price from the bid response
 * @param bidderId The bidder identifier
 * @param configId The configuration ID
 * @param reqTid The request transaction ID
 * @param burl The bid's notification URL
 * @param key Caller-supplied key
 * @param viewLoggingUrls Server-side view logging URLs from bid ext.logging.view
 * @param clickLoggingUrls Server-side click logging URLs from bid ext.logging.click
 * @param impPixelUrl Server-side impression pixel from bid ext.prebid.events.imp
 * @param friendlyObstructions Caller-declared Open Measurement friendly obstructions
 * @param defaultEndCard Default end card config
 * @param isRewarded True when the ad is rewarded
 * @param podSlot True when the bid belongs to a pod slot
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class RenderRequest(
    val adm: String,
    val size: Pair<Int, Int>,
    val crid: String? = null,
    val bdp: Double? = null,
    val bidderId: String? = null,
    val configId: String? = null,
    val reqTid: String? = null,
    val burl: String? = null,
    val key: String? = null,
    val viewLoggingUrls: List<String> = emptyList(),
    val clickLoggingUrls: List<String> = emptyList(),
    val impPixelUrl: String? = null,
    val friendlyObstructions: List<FriendlyObstructionSpec> = emptyList(),
    val defaultEndCard: DefaultEndCardSpec? = null,
    val isRewarded: Boolean = false,
    val podSlot: Boolean = false
)
