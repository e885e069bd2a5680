/*
 * When called with no arguments, it marks the controller paused and notifies it, but only if
 * canPause allows.
 */
package net.almenex.renderer.internal

// Bound reference to HandoffController.onHostPaused.
internal class HostPausedReference(private val controller: HandoffController) : () -> Unit {
    override fun invoke() {
        if (controller.canPause()) {
            controller.paused = true
            controller.onPaused()
        }
    }
}
