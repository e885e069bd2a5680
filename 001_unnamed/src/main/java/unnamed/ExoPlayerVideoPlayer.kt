/*
 * Plays a video URL through ExoPlayer into a TextureView and exposes playing, progress and error
 * state as StateFlows. `loadUrl` tears down any previous player, then builds, configures and
 * prepares a new one. `play` starts playback only once `prepared` is true and a surface exists;
 * otherwise it just records `playRequested`. The fields `surface`, `prepared`, `playRequested` and
 * the flows are internal and shared with the surface listener, the ExoPlayer listener and the
 * poller. `destroy` cancels the scope, so the object cannot be reused afterwards.
 */
package unnamed

import android.content.Context
import android.graphics.Matrix
import android.view.Surface
import android.view.TextureView
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.media3.common.MediaItem
import net.almenex.renderer.media3.exoplayer.ExoPlayer

internal class ExoPlayerVideoPlayer(context: Context) : VideoPlayer {

    /**
     * Runs on the main thread with a SupervisorJob, so one failing child such as the poller does
     * not cancel its siblings. Uncaught errors go to the logging handler.
     */
    internal val scope =
        CoroutineScope(
            SupervisorJob() +
                    Dispatchers.Main +
                    LoggingExceptionHandler("ExoPlayerVideoPlayer")
        )

    internal var player: ExoPlayer? = null
    internal var surface: Surface? = null

    /**
     * Holds play intent so a `play()` that arrives before preparation or before the surface exists
     * is not lost. This class only ever clears `prepared`, in `loadUrl` and `release`.
     */
    internal var playRequested = false
    internal var prepared = false
    internal var videoWidth = 0
    internal var videoHeight = 0

    private val textureView = TextureView(context)
    override val view: View = textureView

    private var muted = false

    internal val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying

    internal val _progressState = MutableStateFlow<Any?>(null)
    override val progressState: StateFlow<Any?> = _progressState

    internal val _errorState = MutableStateFlow<PlayerError?>(null)
    override val errorState: StateFlow<PlayerError?> = _errorState

    internal var playbackJob: Job? = null

    init {
        textureView.surfaceTextureListener = VideoSurfaceListener2(this)
    }

    override val isMuted: Boolean get() = muted

    /**
     * The flag is stored as well as applied, because `loadUrl` builds a fresh player and must set
     * its volume from it.
     */
    override fun setMuted(muted: Boolean) {
        this.muted = muted
        player?.volume = if (muted) 0f else 1f
    }

    /**
     * Resets all state and releases the old player before anything else. A null URL therefore
     * leaves the object idle with no player.
     */
    override fun loadUrl(url: String?) {
        prepared = false
        playRequested = false
        _isPlaying.value = false
        playbackJob?.cancel()
        playbackJob = null
        release()

        url ?: return

        try {
            val p = ExoPlayer.Builder(textureView.context).build()
            p.volume = if (muted) 0f else 1f

            // The surface may not exist yet. In that case the player is built without one, and
            // `play()` stays deferred until a surface is present.
            val currentSurface = surface
            if (currentSurface != null) {
                p.setVideoSurface(currentSurface)
            }

            p.addListener(ExoPlayerListener(this, p))

            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            player = p
        } catch (e: Exception) {
            MNetLogger.e("ExoPlayerVideoPlayer", "Failed to create ExoPlayer: ${e.message}")
            // Forward to the registered error handler, if any; its own failures are swallowed
            runCatching { ErrorReporter.handler?.invoke(e, "ExoPlayerVideoPlayer.createExoPlayer") }
            _errorState.value = PlayerError(
                code = 1000,
                reason = 0,
                description = e.message ?: "ExoPlayer setup failed",
                isMraid = true
            )
        }
    }

    override fun play() {
        playRequested = true
        if (prepared && surface != null) {
            player?.play()
            _isPlaying.value = true
            // Cancels any earlier poller so at most one `PlaybackPoller` runs per player.
            playbackJob?.cancel()
            playbackJob = scope.launch { PlaybackPoller(this@ExoPlayerVideoPlayer).poll() }
        }
    }

    override fun pause() {
        playRequested = false
        if (player?.isPlaying == true) {
            player?.pause()
        }
        _isPlaying.value = false
        playbackJob?.cancel()
        playbackJob = null
    }

    override fun destroy() {
        release()
        surface?.release()
        surface = null
        scope.cancel()
    }

    /**
     * Stops the player first only if it is playing, then releases it. Errors are logged and
     * ignored, and `player` and `prepared` are cleared even when release throws.
     */
    internal fun release() {
        playbackJob?.cancel()
        playbackJob = null
        try {
            player?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (e: Exception) {
            MNetLogger.d("ExoPlayerVideoPlayer", "Release error: ${e.message}")
        }
        player = null
        prepared = false
    }

    internal companion object {
        /**
         * TextureView stretches the frame to fill the view, so the matrix scales one axis down and
         * centres it. For example, a 1920x1080 video in a 1000x1000 view gives videoAR 1.78 >
         * viewAR 1, so scaledHeight = 1000/1920*1080 = 562.5 and the y scale is 0.5625. translateY
         * = (1000-562.5)/2 = 218.75. Zero sizes, such as an unmeasured view, leave the transform
         * unchanged.
         */
        fun applyAspectFit(player: ExoPlayerVideoPlayer, videoWidth: Int, videoHeight: Int) {
            if (videoWidth <= 0 || videoHeight <= 0) return
            val viewWidth = player.textureView.width.toFloat()
            val viewHeight = player.textureView.height.toFloat()
            if (viewWidth <= 0f || viewHeight <= 0f) return

            val videoAR = videoWidth.toFloat() / videoHeight.toFloat()
            val viewAR = viewWidth / viewHeight
            val matrix = Matrix()
            if (videoAR > viewAR) {
                val scaledHeight = viewWidth / videoWidth * videoHeight
                val translateY = (viewHeight - scaledHeight) / 2f
                matrix.setScale(1f, scaledHeight / viewHeight)
                matrix.postTranslate(0f, translateY)
            } else {
                val scaledWidth = viewHeight / videoHeight * videoWidth
                val translateX = (viewWidth - scaledWidth) / 2f
                matrix.setScale(scaledWidth / viewWidth, 1f)
                matrix.postTranslate(translateX, 0f)
            }
            player.textureView.setTransform(matrix)
        }
    }
}
