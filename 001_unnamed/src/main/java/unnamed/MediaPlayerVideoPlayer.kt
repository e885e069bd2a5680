/*
 * Plays a URL through a MediaPlayer drawing into a TextureView, and publishes playing state,
 * played time and errors as StateFlows. loadUrl clears the flags and builds a new player, which
 * prepares asynchronously. play() records the request, and playback starts either at once or later
 * in onPrepared. Playback starts only once the player is prepared and a surface is set. destroy
 * releases the player and then the surface, and cancels the scope.
 */
package unnamed

import android.content.Context
import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.MediaPlayer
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

/**
 * VideoPlayer implementation using Android's MediaPlayer with TextureView.
 */
internal class MediaPlayerVideoPlayer(context: Context) : VideoPlayer {

	/**
	 * The Main dispatcher keeps the progress loop and flow updates on the main thread, and
	 * SupervisorJob keeps one failed child from cancelling the scope.
	 */
	val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler, "MediaPlayerVideoPlayer"))

	var mediaPlayer: MediaPlayer? = null

	private val textureView: TextureView
	override val view: View
	var surface: Surface? = null
	private var muted = false

	val _isPlaying = MutableStateFlow(false)
	override val isPlaying: StateFlow<Boolean> = _isPlaying

	private val _timePlayed = MutableStateFlow<ProgressMillis?>(null)
	override val timePlayed: StateFlow<ProgressMillis?> = _timePlayed

	private val _playbackState = MutableStateFlow<PlayerError?>(null)
	override val playbackState: StateFlow<PlayerError?> = _playbackState

	var progressJob: Job? = null
	override val isMuted: Boolean
		get() = muted

	/** Whether play() was called so we can start as soon as onPrepared fires. */
	var playRequested = false

	/** True once onPrepared has fired successfully. */
	var prepared = false

	/** Video dimensions set after onPrepared. */
	var videoWidth = 0
	var videoHeight = 0

	init {
		textureView = TextureView(context)
		textureView.surfaceTextureListener = VideoSurfaceListener(this@MediaPlayerVideoPlayer)
		view = textureView
	}

	override fun setMuted(
			mute: Boolean
	) {
		muted = mute
		// createMediaPlayer reapplies muted to each new player, so muting before loadUrl still
		// takes effect.
		mediaPlayer?.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
	}

	override fun loadUrl(url: String?) {
		// The flags are cleared before the rebuild so a prepared flag left from the previous
		// source cannot let play() start an unprepared player.
		prepared = false
		playRequested = false
		_isPlaying.value = false
		cancelProgressJob()
		createMediaPlayer(url)
	}

	override fun play() {
		playRequested = true
		// If either condition is missing, only playRequested is kept, and onPrepared starts
		// playback once preparation finishes.
		if (prepared && surface != null) {
			mediaPlayer?.start()
			_isPlaying.value = true
			cancelProgressJob()
			progressJob = scope.launch { startProgressTracking() }
		}
	}

	override fun pause() {
		playRequested = false
		if (mediaPlayer?.isPlaying == true) {
			mediaPlayer?.pause()
		}
		_isPlaying.value = false
		cancelProgressJob()
	}

	/**
	 * The player is released before the surface it draws into, and the scope is cancelled last,
	 * which ends any progress job.
	 */
	override fun destroy() {
		release()
		surface?.release()
		surface = null
		scope.cancel()
	}

	// --- Internal ---

	private fun createMediaPlayer(url: String?) {
		// The previous player is always released first, so a null url leaves no player and
		// prepared false.
		release()
		if (url == null) return

		// The catch block uses created to release a player whose setup threw before it was stored
		// in mediaPlayer.
		var created: MediaPlayer? = null
		try {
			val mp = MediaPlayer()
			created = mp

			mp.setAudioAttributes(
					AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.build())

			mp.setDataSource(url)
			mp.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)

			surface?.let { mp.setSurface(it) }

			mp.setOnPreparedListener { player ->
				prepared = true
				videoWidth = player.videoWidth
				videoHeight = player.videoHeight
				MNetLogger.d("MediaPlayerVideoPlayer", "Prepared: ${player.duration}ms, video=${player.videoWidth}x${player.videoHeight}")
				applyVideoTransform(player.videoWidth, player.videoHeight)

				if (playRequested && surface != null) {
					player.start()
					_isPlaying.value = true
					cancelProgressJob()
					progressJob = scope.launch { startProgressTracking() }
				}
			}

			mp.setOnCompletionListener { player ->
				MNetLogger.d("MediaPlayerVideoPlayer", "Complete")
				_isPlaying.value = false
				cancelProgressJob()
				// On completion, the played time is set to the full duration.
				_timePlayed.value = ProgressMillis(player.duration.toLong())
			}

			mp.setOnErrorListener { _, what, extra ->
				MNetLogger.e("MediaPlayerVideoPlayer", "MediaPlayer error: what=$what extra=$extra")
				// Only MEDIA_ERROR_UNKNOWN is marked recoverable. Returning true marks the error
				// as handled, so MediaPlayer does not go on to call the completion listener.
				_playbackState.value = PlayerError(what, extra, "MediaPlayer error: what=$what extra=$extra", recoverable = what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
				_isPlaying.value = false
				cancelProgressJob()
				true
			}

			mp.prepareAsync()
			// The player is stored only after prepareAsync returns without throwing.
			mediaPlayer = mp
		} catch (e: Exception) {
			MNetLogger.e("MediaPlayerVideoPlayer", "Failed to create MediaPlayer: ${e.message}")
			runCatching { created?.release() }
			runCatching { CallbackHolder.reportCallback?.invoke(e, "MediaPlayerVideoPlayer.createMediaPlayer") }
			// A setup failure is published as a recoverable unknown error.
			_playbackState.value = PlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, e.message ?: "MediaPlayer setup failed", recoverable = true)
		}
	}

	fun cancelProgressJob() {
		progressJob?.cancel()
		progressJob = null
	}

	/**
	 * The loop polls every 500 ms and ends when _isPlaying turns false, the player is null, or the
	 * player has stopped.
	 */
	suspend fun startProgressTracking() {
		while (_isPlaying.value == true) {
			delay(500)
			val mp = mediaPlayer ?: break
			if (!mp.isPlaying) break
		}
		// onCompletion handles the final position
	}

	/**
	 * Applies a fitCenter transform to the TextureView so video aspect ratio is preserved.
	 * TextureView always stretches content to fill its bounds (unlike SurfaceView which
	 * respects MediaPlayer.setVideoScalingMode). This computes a matrix to letterbox/pillarbox
	 * the video within the view bounds.
	 */
	fun applyVideoTransform(
			videoW: Int,
			videoH: Int
	) {
		// Zero sizes, such as an audio-only source or a view not yet laid out, leave the current
		// transform unchanged.
		if (videoW <= 0 || videoH <= 0) return

		val viewW = textureView.width.toFloat()
		val viewH = textureView.height.toFloat()
		if (viewW <= 0f || viewH <= 0f) return

		val videoAspect = videoW.toFloat() / videoH.toFloat()
		val viewAspect = viewW / viewH

		val matrix = Matrix()
		// For example, 1920x1080 video in a 1000x1000 view gives an aspect of 1.78 against 1. Then
		// scaleY = 1000/1920*1080/1000 = 0.5625 and dy = (1000-562.5)/2 = 218.75.
		if (videoAspect > viewAspect) {
			// Video is wider than view — fit by width, letterbox top/bottom
			val scaleY = viewW / videoW.toFloat() * videoH.toFloat() / viewH
			val dy = (viewH - viewH * scaleY) / 2f
			matrix.setScale(1f, scaleY)
			matrix.postTranslate(0f, dy)
		} else {
			// Video is taller than view — fit by height, pillarbox left/right
			val scaleX = viewH / videoH.toFloat() * videoW.toFloat() / viewW
			val dx = (viewW - viewW * scaleX) / 2f
			matrix.setScale(scaleX, 1f)
			matrix.postTranslate(dx, 0f)
		}
		textureView.setTransform(matrix)
	}

	fun release() {
		cancelProgressJob()
		try {
			// Errors from stop, reset or release are logged and swallowed, so mediaPlayer is still
			// nulled. playRequested and _isPlaying are not reset here.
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

}
