/*
 * Bundles the trackers, context, placement and options one ad render needs, passed as a unit.
 */
package net.almenex.renderer.internal

internal data class RenderEnv(
    val impressionTracker: ImpressionTracker,
    val eventLogger: EventLogger,
    val renderContext: RenderContext,
    val adViewJsUrl: String?,
    val friendlyObstructions: List<FriendlyObstructionSpec>,
    val placement: AdFormat,
    val endCardAvailable: Boolean,
)
