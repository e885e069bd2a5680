/*
 * Groups the ad slots, callbacks, controls, preloaded slots and action handlers that travel together
 * into rendering.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.view.View
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.standalone.PreloadedSlot

internal data class AdPayload(
    val slots: List<PodResponseParser.PodSlot>,
    val listener: CallbackSet,
    val orientation: Int = -1,
    val controls: Map<String, Any?>,
    val isRewarded: Boolean,
    val preloaded: List<PreloadedSlot>,
    val openCtaUrl: (Context, String) -> Unit,
    val fireEndCardBeacons: (View, List<String>, List<String>) -> Unit,
)
