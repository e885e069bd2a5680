package unnamed

import java.io.File

/**
 * Resolved data for rendering a video ad.
 */
internal data class RenderLinear(
    val skipOffset: TrackingOffset?,
    val localMediaResource: File,
    val networkMediaResource: String,
    val clickThroughUrl: String?,
    val tracking: TrackingEvents,
    val renderIcon: IconSelection?
)
