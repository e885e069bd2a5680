/*
 * Bound reference to AdRenderContext.suspendVisibility: true locks visibility handling while the
 * ad view is handed off, false unlocks it and replays the visibility seen meanwhile.
 */
package net.almenex.renderer.internal

internal class OverlayCtaToggle(private val wiring: AdRenderContext) : (Boolean) -> Unit {
    override fun invoke(locked: Boolean) {
        wiring.suspendVisibility(locked)
    }
}
