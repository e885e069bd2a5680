/*
 * Groups an interstitial render handle, its AdHolder listener, control settings and orientation
 * into one value.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.standalone.AdHolder

internal data class Payload(
    val handle: InterstitialRenderHandle,
    val listener: AdHolder,
    val controls: Map<String, Any?>,
    val orientation: Int
)
