/*
 * Wraps an ExoPlayer that draws into a TextureView and exposes its state through StateFlows.
 * loadSource tears down any previous player and builds a new one whose listener records readiness,
 * video size, errors and end of playback. play starts the player only once both ready and a
 * surface exist; otherwise it records playRequested so the STATE_READY callback can start it
 * later. While playing, a 500 ms coroutine on the main dispatcher publishes position and duration.
 * destroy releases the player and the surface and cancels the scope, after which no coroutine can
 * be launched.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Matrix
import android.view.Surface
import android.view.TextureView
import android.view.View
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import net.almenex.media3.common.C
import net.almenex.media3.common.MediaItem
import net.almenex.media3.common.PlaybackException
import net.almenex.media3.common.Player
import net.almenex.media3.common.VideoSize
import net.almenex.media3.exoplayer.ExoPlayer
import net.almenex.renderer.logging.MNetLogger

/**
 * [VideoPlayer] implementation backed by ExoPlayer rendering into a [TextureView].
 *
 * The player is not created until [loadSource] is called; playback starts only once
 * the player is ready and a surface is attached.
 */
internal class ExoPlayerVideoPlayer(context: Context) : VideoPlayer {

    /**
     * The Main dispatcher runs the polling loops on the main thread. SupervisorJob keeps a failing
     * child from cancelling the scope, and uncaught failures go to LoggingExceptionHandler.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "ExoPlayerVideoPlayer"),
    )
    var player: ExoPlayer? = null
    var surface: Surface? = null
    /**
     * Set by play and cleared by pause and loadSource; it lets the STATE_READY callback start
     * playback that was asked for before the player was ready.
     */
    var playRequested = false
    /**
     * True only between STATE_READY of the current player and the next loadSource or
     * releasePlayer; while it is false, play leaves the player alone.
     */
    var ready = false

    /**
     * Last positive video size reported by onVideoSizeChanged; it is zero until then and is not
     * reset by loadSource.
     */
    var videoWidth = 0
    var videoHeight = 0

    private val textureView: TextureView = TextureView(context).apply {
        surfaceTextureListener = VideoSurfaceListener(this@ExoPlayerVideoPlayer)
    }

    override val view: View get() = textureView
    /**
     * Applies at once to a live player and is also read by loadSource, so a value set before
     * loading still takes effect; 0f silences and 1f is full volume.
     */
    private var muted: Boolean = false
    override fun setMuted(mute: Boolean) {
        muted = mute
        player?.volume = if (mute) 0f else 1f
    }
    override val isMuted: Boolean get() = muted

    /**
     * Null until both dimensions are known, for example 1920 to 1080 after a 1920x1080 size
     * report.
     */
    override val playbackState: Pair<Int, Int>?
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth to videoHeight else null

    override val isPlaying: MutableStateFlow<Boolean> =
        MutableStateFlow(false)
    override val progressState: MutableStateFlow<PlaybackState?> =
        MutableStateFlow(null)
    val positionFlow: MutableStateFlow<PlaybackPosition?> =
        MutableStateFlow(null)
    override val errors: MutableStateFlow<PlayerError?> =
        MutableStateFlow(null)
    override val volumeState: MutableStateFlow<Long?> =
        MutableStateFlow(null)

    var progressJob: Job? = null

    fun cancelProgressJob() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Resets state and flows before releasing, so a null url leaves the player stopped and empty;
     * positionFlow and errors are not cleared here.
     */
    override fun loadSource(url: String?) {
        ready = false
        playRequested = false
        isPlaying.value = false
        progressState.value = null
        cancelProgressJob()
        releasePlayer()

        if (url == null) {
            return
        }

        try {
            // Volume and any existing surface are set before prepare. If there is no surface yet,
            // play waits for one.
            val player = ExoPlayer.Builder(textureView.context).build().apply {
                volume = if (muted) 0f else 1f
                val s = surface
                if (s != null) {
                    setVideoSurface(s)
                }
                addListener(object : Player.Listener {

                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            ready = true
                            // This play() resolves to the ExoPlayer from apply, since the listener
                            // has no play, so the isPlaying flow is set here. Playback starts
                            // only when play was requested and a surface exists; otherwise
                            // readiness is just recorded.
                            if (playRequested && surface != null) {
                                play()
                                this@ExoPlayerVideoPlayer.isPlaying.value = true
                                // Start polling playback progress.
                                cancelProgressJob()
                                progressJob = scope.launch {
                                    while (true) {
                                        delay(500)
                                        // The loop captures this ExoPlayer rather than the player
                                        // field, so it keeps polling the same instance until the
                                        // job is cancelled.
                                        val p = this@apply
                                        if (p.isPlaying) {
                                            progressState.value = PlaybackPosition(p.currentPosition, p.duration)
                                        }
                                    }
                                }
                            }
                        }
                        Player.STATE_ENDED -> {
                            // Calls this class's pause, which clears playRequested and cancels
                            // polling, so a later STATE_READY will not restart playback.
                            this@ExoPlayerVideoPlayer.pause()
                            this@ExoPlayerVideoPlayer.isPlaying.value = false
                            cancelProgressJob()
                            // The full duration as the elapsed time reports completion, as
                            // MediaPlayerVideoPlayer does; 0 when the duration is unset.
                            progressState.value = ElapsedState(if (duration == C.TIME_UNSET) 0L else duration)
                            MNetLogger.i("ExoPlayerVideoPlayer", "Playback ended")
                        }
                        Player.STATE_BUFFERING -> {
                            positionFlow.value = null
                        }
                    }
                }

                override fun onRenderedFirstFrame() {
                    MNetLogger.d("ExoPlayerVideoPlayer", "First frame rendered")
                }

                override fun onPlayerError(error: PlaybackException) {
                    MNetLogger.e("ExoPlayerVideoPlayer", "Playback error: ${error.message}")
                    cancelProgressJob()
                    this@ExoPlayerVideoPlayer.isPlaying.value = false
                    // Prefers the cause's message for the log line; only the top-level message
                    // goes into errors.
                    val d = error.cause?.message ?: error.message ?: "Unknown playback error"
                    MNetLogger.d("ExoPlayerVideoPlayer", "Error: $d")
                    // Playback errors pass 0 as the second field and false as the last, unlike the
                    // setup failure below.
                    errors.value = PlayerError(error.errorCode, 0, error.message ?: "Playback error", false)
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Zero sizes are ignored, so an unknown size never overwrites a known one or
                    // reaches applyAspectRatio.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        videoWidth = videoSize.width
                        videoHeight = videoSize.height
                        applyAspectRatio(videoWidth, videoHeight)
                    }
                }
                })
                setMediaItem(MediaItem.fromUri(url))
                prepare()
            }
            // Assigned only after build, listener setup and prepare all succeed; on an exception
            // the field stays null from releasePlayer.
            this.player = player

        } catch (e: Exception) {
            MNetLogger.e("ExoPlayerVideoPlayer", "Failed to create ExoPlayer: ${e.message}")
            runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "ExoPlayerVideoPlayer.createExoPlayer") }
            val message = e.message ?: "ExoPlayer setup failed"
            // A setup failure is reported with code 1000 and the last flag set to true, which sets
            // it apart from playback errors, where that flag is false.
            errors.value = PlayerError(1000, 0, message, true)
        }
    }

    /**
     * The request is recorded first, so if the player is not ready or has no surface yet, the
     * STATE_READY callback can start it.
     */
    override fun play() {
        playRequested = true
        if (ready && surface != null) {
            // ready is only true while a player exists, so this null-safe call reaches it.
            player?.play()
            isPlaying.value = true
            // Poll playback progress while playing.
            cancelProgressJob()
            progressJob = scope.launch {
                while (true) {
                    delay(500)
                    // The loop also ends once the player field has been cleared, not only on
                    // cancellation.
                    val p = player ?: break
                    if (p.isPlaying) {
                        progressState.value = PlaybackPosition(p.currentPosition, p.duration)
                    }
                }
            }
        }
    }

    override fun pause() {
        playRequested = false
        val player = this.player
        // A null or already paused player is left untouched, yet the flows and polling are still
        // reset.
        if (player != null && player.isPlaying) {
            player.pause()
        }
        isPlaying.value = false
        cancelProgressJob()
    }

    override fun destroy() {
        // The player is released before the surface it may be drawing into, and cancelling the
        // scope last stops any remaining poll.
        releasePlayer()
        surface?.release()
        surface = null
        scope.cancel()
    }

    /**
     * Scales [textureView] so the decoded video content is centered and undistorted.
     *
     * `TextureView` stretches the SurfaceTexture to fill its bounds regardless of the
     * actual video resolution. We correct this by applying a [Matrix] transform:
     * scale one axis to preserve the video's aspect ratio and translate along that
     * axis to center the content.
     */
    fun applyAspectRatio(videoW: Int, videoH: Int) {
        if (videoW <= 0 || videoH <= 0) return
        val viewW = textureView.width.toFloat()
        val viewH = textureView.height.toFloat()
        // Returns and keeps the current transform when either size is unknown, for example before
        // the view is laid out.
        if (viewW <= 0f || viewH <= 0f) return

        val videoAspect = videoW.toFloat() / videoH
        val viewAspect = viewW / viewH

        val m = Matrix()
        // Example: a 1000x1000 view and 1920x1080 video give 1.78 > 1.0, so scaleY =
        // 1000/1920*1080 = 562.5, dy = 218.75 and the vertical scale is 0.5625.
        if (videoAspect > viewAspect) {
            // Video is relatively wider → letterbox (bars top/bottom).
            // Scale height down to preserve the video's width:height ratio.
            val scaleY = viewW / videoW * videoH
            val dy = (viewH - scaleY) / 2f
            // setScale comes before postTranslate, so the content is shrunk first and then moved
            // by dy.
            m.setScale(1f, scaleY / viewH)
            m.postTranslate(0f, dy)
        } else {
            // Video is relatively taller → pillarbox (bars left/right).
            // Scale width down to preserve the video's width:height ratio.
            val scaleX = viewH / videoH * videoW
            // Example: a 1920x1080 view and 1080x1920 video give scaleX = 1080/1920*1080 = 607.5,
            // dx = 656.25 and a horizontal scale of about 0.316.
            val dx = (viewW - scaleX) / 2f
            m.setScale(scaleX / viewW, 1f)
            m.postTranslate(dx, 0f)
        }
        textureView.setTransform(m)
    }

    override fun stop() {
        // Only rewinds to the start; it neither pauses nor changes playRequested or the flows.
        player?.seekTo(0)
    }

    private fun releasePlayer() {
        cancelProgressJob()
        try {
            player?.apply {
                // stop is tried only while playing, but release always runs. Any exception is
                // logged rather than thrown, so loadSource and destroy carry on.
                if (isPlaying) stop()
                release()
            }
        } catch (e: Exception) {
            MNetLogger.d("ExoPlayerVideoPlayer", "Release error: ${e.message}")
        }
        // Cleared even if release threw, so a failed release never leaves a stale player or ready
        // flag behind.
        player = null
        ready = false
    }
}
