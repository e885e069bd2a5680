/*
 * Plays a video URI through an Android MediaPlayer into a TextureView and reports its state
 * through flows. loadSource releases any old player and builds a new one that prepares
 * asynchronously. play may arrive before preparation ends: it only records the request, and
 * onPrepared starts playback once a surface exists. While playing, a ProgressPoller job runs on
 * the main-dispatcher scope. Pause, completion, error, release and each new start cancel that job
 * first, so at most one runs. destroy releases the player, the surface and the scope, and the
 * instance is not reused after it.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.View
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

/**
 * [VideoPlayer] implementation backed by a [TextureView] and Android's [MediaPlayer].
 */
class MediaPlayerVideoPlayer(context: Context) : VideoPlayer {

    /**
     * The main dispatcher keeps the poller on the same thread as the view. SupervisorJob keeps one
     * failed job from cancelling the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "MediaPlayerVideoPlayer"))

    var mediaPlayer: MediaPlayer? = null
    var surface: Surface? = null
    /**
     * Remembers a play request made before preparation finished. onPrepared reads it, and pause
     * and loadSource clear it.
     */
    var playRequested = false
    /**
     * True only from onPrepared until the next release.
     */
    var prepared = false
    /**
     * Zero until onPrepared runs, which keeps playbackState null before then.
     */
    var videoWidth = 0
    var videoHeight = 0

    // TextureView — hardware-accelerated, supports scaling/opacity
    val textureView = TextureView(context).apply {
        // The callback receives this player, so surface events can reach it.
        surfaceTextureListener = VideoSurfaceCallback(this@MediaPlayerVideoPlayer)
    }

    override val view: View = textureView

    // Mute state — may be set before mediaPlayer is created
    private var muted = false

    // State flows
    override val isPlaying = MutableStateFlow(false)
    override val volumeState = MutableStateFlow<Long?>(null)
    /**
     * Example: 1920×1080 gives (1920, 1080), and a zero dimension gives null.
     */
    override val playbackState: Pair<Int, Int>?
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth to videoHeight else null
    override val isMuted: Boolean
        get() = muted

    override val progressState = MutableStateFlow<PlaybackState?>(null)
    override val errors = MutableStateFlow<PlayerError?>(null)
    var playbackJob: Job? = null

    /**
     * The flag is also read by createMediaPlayer, so a mute set before loading still applies.
     */
    override fun setMuted(mute: Boolean) {
        muted = mute
        // Apply immediately if mediaPlayer already exists
        mediaPlayer?.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
    }

    /**
     * Clears all per-source state, including any pending play request, before the new player
     * exists. A caller must call play again after loading.
     */
    override fun loadSource(uri: String?) {
        prepared = false
        playRequested = false
        isPlaying.value = false
        volumeState.value = null
        videoWidth = 0
        videoHeight = 0
        cancelPlaybackJob()
        createMediaPlayer(uri)
    }

    /**
     * Needs both preparation and a surface. If the surface is missing, this returns with
     * playRequested still true and does not retry by itself.
     */
    override fun play() {
        playRequested = true
        if (!prepared) return            // queued; onPrepared will kick off playback
        if (surface == null) return      // Surface not yet available
        mediaPlayer?.start()
        isPlaying.value = true
        // Cancels first so that only one poller runs.
        cancelPlaybackJob()
        playbackJob = scope.launch { ProgressPoller(this@MediaPlayerVideoPlayer).run() }
    }

    override fun pause() {
        playRequested = false
        val mp = mediaPlayer
        // pause is only called on a player that is currently playing.
        if (mp?.isPlaying == true) mp.pause()
        isPlaying.value = false
        cancelPlaybackJob()
    }

    /**
     * isPlaying and the poller are left unchanged.
     */
    override fun stop() {
        // Rewinds to the start rather than stopping the player.
        mediaPlayer?.seekTo(0)
    }

    /**
     * Releases the player before its surface, then cancels the scope. Jobs launched later on a
     * cancelled scope do not run.
     */
    override fun destroy() {
        releasePlayer()
        surface?.release()
        surface = null
        scope.cancel()
    }

    /**
     * Any previous player is released first, so a null uri leaves no player at all. prepareAsync
     * returns at once, and onPrepared runs later. The error listener returns true, which marks the
     * error as handled so MediaPlayer does not also call the completion listener. The info
     * listener returns false.
     */
    fun createMediaPlayer(uri: String?) {
        releasePlayer()
        if (uri == null) return

        var pending: MediaPlayer? = null
        try {
            val mp = MediaPlayer().apply {
                pending = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(uri)
                val vol = if (muted) 0.0f else 1.0f
                setVolume(vol, vol)
                surface?.let { setSurface(it) }

                setOnPreparedListener { mp -> onPrepared(mp) }
                setOnCompletionListener { mp -> onCompletion(mp) }
                setOnInfoListener { mp, what, extra -> onInfo(mp, what, extra); false }
                setOnErrorListener { mp, what, extra -> onError(mp, what, extra); true }
                prepareAsync()
            }
            // Assigned only after setup succeeds, so on an exception mediaPlayer stays null from
            // releasePlayer.
            mediaPlayer = mp
        } catch (e: Exception) {
            MNetLogger.e("MediaPlayerVideoPlayer", "Failed to create MediaPlayer: ${e.message}")
            runCatching { pending?.release() }
            // Report to the registered exception reporter, if any; failures while reporting are ignored.
            runCatching {
                CoroutineHandlers.fallbackHandler?.invoke(e, "MediaPlayerVideoPlayer.createMediaPlayer")
            }
            // Setup failures are published on the same flow as playback errors, with isUndefined set
            // to true.
            errors.value = PlayerError(
                what = 1, extra = 0,
                message = e.message ?: "MediaPlayer setup failed",
                isUndefined = true
            )
        }
    }

    /**
     * Safe to call repeatedly: it is a no-op when no job is running.
     */
    fun cancelPlaybackJob() {
        playbackJob?.cancel()
        playbackJob = null
    }

    /**
     * Scales the texture to fit while keeping aspect ratio, centered. Example: a 1000×1000 view
     * with 1920×1080 video gives scaledHeight 1000/1920×1080 = 562.5, a y scale of 0.5625 and dy
     * 218.75. Nothing is applied while the view has no size yet.
     */
    fun applyVideoTransform(videoWidth: Int, videoHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0) return
        val viewWidth = textureView.width.toFloat()
        val viewHeight = textureView.height.toFloat()
        if (viewWidth <= 0 || viewHeight <= 0) return

        val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
        val viewAspect = viewWidth / viewHeight
        val matrix = Matrix()
        if (videoAspect > viewAspect) {
            // Video wider than view → shrink height and center vertically
            val scaledHeight = viewWidth / videoWidth * videoHeight
            val dy = (viewHeight - scaledHeight) / 2f
            matrix.setScale(1f, scaledHeight / viewHeight)
            matrix.postTranslate(0f, dy)
        } else {
            // Video taller than view → shrink width and center horizontally
            val scaledWidth = viewHeight / videoHeight * videoWidth
            val dx = (viewWidth - scaledWidth) / 2f
            matrix.setScale(scaledWidth / viewWidth, 1f)
            matrix.postTranslate(dx, 0f)
        }
        textureView.setTransform(matrix)
    }

    /**
     * stop runs only while playing, then reset and release. Errors are logged, and the fields are
     * cleared even if release throws.
     */
    fun releasePlayer() {
        cancelPlaybackJob()
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (e: Exception) {
            MNetLogger.d("MediaPlayerVideoPlayer", "Release error: ${e.message}")
        }
        mediaPlayer = null
        prepared = false
    }

    // MediaPlayer callbacks
    private fun onPrepared(mp: MediaPlayer) {
        // Stores the video size before transforming the view, so playbackState becomes non-null
        // here.
        prepared = true
        videoWidth = mp.videoWidth
        videoHeight = mp.videoHeight
        MNetLogger.d("MediaPlayerVideoPlayer", "Prepared: ${mp.duration}ms, video=${mp.videoWidth}x${mp.videoHeight}")
        applyVideoTransform(mp.videoWidth, mp.videoHeight)
        if (playRequested && surface != null) {
            mp.start()
            isPlaying.value = true
            cancelPlaybackJob()
            playbackJob = scope.launch { ProgressPoller(this@MediaPlayerVideoPlayer).run() }
        }
    }

    /**
     * progressState receives the total duration in milliseconds on completion.
     */
    private fun onCompletion(mp: MediaPlayer) {
        MNetLogger.d("MediaPlayerVideoPlayer", "Complete")
        isPlaying.value = false
        cancelPlaybackJob()
        progressState.value = ElapsedState(mp.duration.toLong())
    }

    private fun onInfo(mp: MediaPlayer, what: Int, extra: Int) {
        // Record when the first video frame is rendered.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // volumeState holds the elapsedRealtime timestamp and is reset to null by loadSource.
            volumeState.value = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Publishes the error and stops the poller. The player itself is not released here.
     */
    private fun onError(mp: MediaPlayer, what: Int, extra: Int) {
        val msg = "MediaPlayer error: what=$what extra=$extra"
        MNetLogger.e("MediaPlayerVideoPlayer", msg)
        errors.value = PlayerError(
            what = what,
            extra = extra,
            message = msg,
            isUndefined = (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
        )
        isPlaying.value = false
        cancelPlaybackJob()
    }
}
