/*
 * Holds the player actions and the state that the half-and-half session hooks share while a
 * landing is open: whether the video was playing when the landing started, whether the landing
 * paused it and whether an expanded panel marked it as paused by the user. setPlayerState fires the
 * playerExpand or playerCollapse trackers for EXPANDED and COLLAPSED and then reports the state.
 */
package net.almenex.renderer.internal

internal class HandoffController(
    val isPlaying: () -> Boolean,
    val isFinished: () -> Boolean,
    val resumePlayback: () -> Unit,
    val pausePlayback: () -> Unit,
    val setPausedByUser: (Boolean) -> Unit,
    /** Called with true when the handoff starts and with false when it ends. */
    val callback: (Boolean) -> Unit,
    private val onPlayerExpand: () -> Unit,
    private val onPlayerCollapse: () -> Unit,
    private val onPlayerStateChange: (HalfAndHalfState) -> Unit,
) {
    var wasPlaying = false
    var pausedByLanding = false
    var markedPausedByUser = false

    fun setPlayerState(state: HalfAndHalfState) {
        when (state) {
            HalfAndHalfState.EXPANDED -> onPlayerExpand()
            HalfAndHalfState.COLLAPSED -> onPlayerCollapse()
            HalfAndHalfState.NORMAL -> {}
        }
        onPlayerStateChange(state)
    }
}
