/*
 * Holds what is needed to render one linear video ad: the media as a cached file and a remote URL,
 * skip offset, click-through, tracking, optional icon and size, and the load start time.
 */
package net.almenex.renderer.internal

import java.io.File

/**
 * As a data class, equality, hashCode and copy cover all nine fields.
 */
data class RenderLinear(
    /** Skip offset of the linear ad, or null. */
    val skipOffset: OffsetSpec?,
    /** Locally cached media file. */
    val localMediaResource: File,
    /** Remote URL of the media file. */
    val networkMediaResource: String,
    /** Click-through landing URL, or null. */
    val clickThroughUrl: String?,
    /** Tracking events of the ad. */
    val tracking: TrackingEvents,
    /** Icon to render, or null. */
    val renderIcon: RenderIcon?,
    /** Width of the media file in pixels, or null. */
    val mediaWidthPx: Int?,
    /** Height of the media file in pixels, or null. */
    val mediaHeightPx: Int?,
    /** Elapsed-realtime millis at which the VAST load started. */
    val vastLoadStartedAtElapsedMillis: Long,
)
