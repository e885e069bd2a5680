/*
 * Runs when the landing panel settles back to HALF below the video: a playback that the expanded
 * panel paused is handed back and resumed unless the video has finished, and the player is
 * reported as EXPANDED again.
 */
package net.almenex.renderer.internal

internal class OnPanelCollapsedReference(private val controller: HandoffController) : () -> Unit {
    override fun invoke() {
        if (controller.markedPausedByUser) {
            controller.markedPausedByUser = false
            controller.setPausedByUser(false)
            if (!controller.isFinished()) controller.resumePlayback()
        }
        controller.setPlayerState(HalfAndHalfState.EXPANDED)
    }
}
