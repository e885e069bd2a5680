/*
 * When the landing activity pauses while the video plays, the video is paused and marked as paused
 * by the landing.
 */
package net.almenex.renderer.internal

// Bound reference to the landing activity's pause.
internal class HostPausedReference(private val controller: HandoffController) : () -> Unit {
    override fun invoke() {
        if (controller.isPlaying()) {
            controller.pausedByLanding = true
            controller.pausePlayback()
        }
    }
}
