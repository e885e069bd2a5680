/*
 * Value holder grouping the trackers, logger, render context, script URL, obstructions, placement
 * and end-card flag, with structural equality.
 */
package unnamed

data class RenderEnv(
    val impressionTracker: ImpressionTracker2,
    val eventLogger: EventLogger,
    val renderContext: RenderContext,
    val adViewJsUrl: String?,
    val friendlyObstructions: List<ViewCreator>,
    val placement: AdFormat,
    val endCardAvailable: Boolean
)
