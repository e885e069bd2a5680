/*
 * Feeds ExoPlayer events into the state of an ExoPlayerVideoPlayer. The first READY marks it
 * prepared and fits the aspect ratio; if play was requested and a surface is attached, it starts
 * playback and a PlaybackPoller job. ENDED and errors clear the playing flag and cancel that job.
 * Other playback states are ignored, and size changes store the new dimensions and refit.
 */
package unnamed

import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.media3.common.C
import net.almenex.renderer.media3.common.Player
import net.almenex.renderer.media3.common.PlaybackException
import net.almenex.renderer.media3.common.VideoSize
import net.almenex.renderer.media3.exoplayer.ExoPlayer

internal class ExoPlayerListener(
    private val videoPlayer: ExoPlayerVideoPlayer,
    private val exoPlayer: ExoPlayer,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                // Only the first READY counts as "prepared"
                if (!videoPlayer.prepared) {
                    videoPlayer.prepared = true
                    val duration = exoPlayer.duration
                    // C.TIME_UNSET means the duration is unknown, so 0 is logged instead.
                    val durationMs = if (duration == C.TIME_UNSET) 0L else duration
                    MNetLogger.d("ExoPlayerVideoPlayer", "Prepared: ${durationMs}ms, video=${videoPlayer.videoWidth}x${videoPlayer.videoHeight}")
                    // Uses whatever videoWidth and videoHeight hold now, set by onVideoSizeChanged
                    // if a size event came first.
                    ExoPlayerVideoPlayer.applyAspectFit(videoPlayer, videoPlayer.videoWidth, videoPlayer.videoHeight)
                    // Start playback if it was requested and a surface is attached
                    if (videoPlayer.playRequested && videoPlayer.surface != null) {
                        exoPlayer.play()
                        videoPlayer._isPlaying.value = true
                        // Cancelling any earlier job first keeps a single poller running.
                        videoPlayer.playbackJob?.cancel()
                        videoPlayer.playbackJob = videoPlayer.scope.launch { PlaybackPoller(videoPlayer).poll() }
                    }
                }
            }

            Player.STATE_ENDED -> {
                MNetLogger.d("ExoPlayerVideoPlayer", "Complete")
                videoPlayer._isPlaying.value = false
                videoPlayer.playbackJob?.cancel()
                val duration = exoPlayer.duration
                val durationMs = if (duration == C.TIME_UNSET) 0L else duration
                // After the poller is cancelled, progress is pinned to the full duration, or 0
                // when unknown.
                videoPlayer._progressState.value = ProgressMillis(durationMs)
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        videoPlayer.videoWidth = videoSize.width
        videoPlayer.videoHeight = videoSize.height
        ExoPlayerVideoPlayer.applyAspectFit(videoPlayer, videoSize.width, videoSize.height)
    }

    override fun onPlayerError(error: PlaybackException) {
        val msg = "ExoPlayer error: code=${error.errorCode} (${error.errorCodeName}) ${error.message}"
        MNetLogger.e("ExoPlayerVideoPlayer", msg)
        // The second argument is fixed at 0, and isSourceError is true only for
        // ERROR_CODE_UNSPECIFIED.
        videoPlayer._errorState.value = PlayerError(
            error.errorCode,
            0,
            msg,
            isSourceError = (error.errorCode == PlaybackException.ERROR_CODE_UNSPECIFIED),
        )
        videoPlayer._isPlaying.value = false
        videoPlayer.playbackJob?.cancel()
    }
}
