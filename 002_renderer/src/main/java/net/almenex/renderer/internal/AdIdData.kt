package net.almenex.renderer.internal

/**
 * Advertising ID and its Limit Ad Tracking status.
 */
internal data class AdIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
