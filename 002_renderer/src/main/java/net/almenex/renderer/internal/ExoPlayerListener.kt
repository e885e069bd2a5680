/*
 * Bridges ExoPlayer callbacks into the owning player's state holders: readiness, playing flag,
 * position, first-frame time, video size and errors. The ready path starts a position-polling job,
 * and the end and error paths cancel it, so at most one poll loop runs.
 */
package net.almenex.renderer.internal

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almenex.media3.common.C
import net.almenex.media3.common.PlaybackException
import net.almenex.media3.common.Player
import net.almenex.media3.common.VideoSize
import net.almenex.media3.exoplayer.ExoPlayer
import net.almenex.renderer.logging.MNetLogger

private const val TAG = "ExoPlayerVideoPlayer"

internal class ExoPlayerListener(
    private val owner: ExoPlayerVideoPlayer,
    private val player: ExoPlayer,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                // The ready flag makes setup run only on the first STATE_READY; later ready
                // transitions, such as after buffering, skip it.
                if (!owner.ready) {
                    owner.ready = true
                    val durationMs = player.duration
                    val safeDuration = if (durationMs == C.TIME_UNSET) 0L else durationMs
                    MNetLogger.d(
                        TAG, "Prepared: ${safeDuration}ms, video=${owner.videoWidth}x${owner.videoHeight}")
                    owner.applyAspectRatio(owner.videoWidth, owner.videoHeight)
                    // Playback starts here only if play was already requested and a surface
                    // exists; otherwise position polling is not started.
                    if (owner.playRequested && owner.surface != null) {
                        player.play()
                        owner.isPlaying.value = true
                        // Cancelled first so a previous loop cannot keep writing positions
                        // alongside the new one.
                        owner.cancelProgressJob()
                        owner.progressJob =
                            owner.scope.launch {
                                while (isActive) {
                                    owner.progressState.value =
                                        ElapsedState(player.currentPosition)
                                    // A 50 ms delay gives about 20 position updates per second.
                                    delay(50L)
                                }
                            }
                    }
                }
            }

            Player.STATE_ENDED -> {
                MNetLogger.d(TAG, "Complete")
                owner.isPlaying.value = false
                owner.cancelProgressJob()
                val durationMs = player.duration
                val safeDuration = if (durationMs == C.TIME_UNSET) 0L else durationMs
                // Publishes the full duration as the final position, or 0 when the duration is
                // unset, so progress ends at the clip length.
                owner.progressState.value = ElapsedState(safeDuration)
            }
        }
    }

    override fun onRenderedFirstFrame() {
        // Stores the first-frame time as a monotonic timestamp in milliseconds.
        owner.volumeState.value = SystemClock.elapsedRealtime()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        owner.videoWidth = videoSize.width
        owner.videoHeight = videoSize.height
        owner.applyAspectRatio(videoSize.width, videoSize.height)
    }

    override fun onPlayerError(error: PlaybackException) {
        val msg = "ExoPlayer error: code=${error.errorCode} (${error.errorCodeName}) ${error.message}"
        MNetLogger.e(TAG, msg)
        owner.errors.value =
            PlayerError(
                what = error.errorCode,
                extra = 0,
                message = msg,
                isUndefined = error.errorCode == 1000,
            )
        // Clears the playing flag and stops polling so the position no longer updates after an
        // error.
        owner.isPlaying.value = false
        owner.cancelProgressJob()
    }
}
