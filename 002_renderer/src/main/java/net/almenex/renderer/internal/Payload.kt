/*
 * Groups the ad slots, callbacks, controls, cached files and action handlers that travel together
 * into rendering.
 */
package net.almenex.renderer.internal

import java.io.File

internal data class Payload(
    val slots: List<AdSlot>,
    val listener: CallbackSet,
    val orientation: Int = -1,
    val controls: Map<String, String>,
    val isRewarded: Boolean,
    val preloaded: List<File>,
    val openCtaUrl: (String, String?) -> Unit,
    val fireEndCardBeacons: (String?, String?, String?) -> Unit,
)
