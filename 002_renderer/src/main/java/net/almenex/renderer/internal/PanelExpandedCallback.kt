/*
 * When the panel expands over a playing video, the video is marked paused by the user and paused;
 * the player becomes COLLAPSED either way.
 */
package net.almenex.renderer.internal

/**
 * Handles the panel-expanded event of [HandoffController] and reports the player as collapsed afterwards.
 */
internal class PanelExpandedCallback(private val panel: HandoffController) : Function0<Unit> {
    override operator fun invoke() {
        if (panel.isPlaying.invoke() == true) {
            panel.markedPausedByUser = true
            panel.setPausedByUser.invoke(true)
            panel.pausePlayback.invoke()
        }
        panel.setPlayerState(HalfAndHalfState.COLLAPSED)
    }
}
