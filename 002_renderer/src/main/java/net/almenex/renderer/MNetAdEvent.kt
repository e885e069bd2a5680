package net.almenex.renderer

/**
 * Generic ad-event payload for `MNetAdCallbacks.onAdEvent()`.
 */
data class MNetAdEvent(
    val eventType: String,
    val format: String = "",
    val adUnitCode: String = "",
    val duration: Long? = null,
    val reason: String? = null,
    val message: String? = null,
)
