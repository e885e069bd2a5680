/*
 * Binds the owner's player to the TextureView's surface while that surface exists. When the
 * texture becomes available, it wraps the texture in a Surface, passes it to the player and
 * re-applies the aspect ratio. If the video is ready and set to play, it also starts playback and
 * a periodic progress loop. On destruction, it releases that Surface and detaches it from the
 * player.
 */
package net.almenex.renderer.internal

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SurfaceTextureListener for [ExoPlayerVideoPlayer]'s video TextureView.
 */
internal class VideoSurfaceListener(private val owner: ExoPlayerVideoPlayer) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        owner.surface = Surface(texture)
        owner.player?.setVideoSurface(owner.surface)
        owner.applyAspectRatio(owner.videoWidth, owner.videoHeight)
        if (owner.ready && owner.playRequested) {
            owner.player?.play()
            owner.isPlaying.value = true
            owner.cancelProgressJob()
            owner.progressJob = owner.scope.launch {
                while (isActive) {
                    delay(AppConfig.VAST_VIDEO_PROGRESS_INTERVAL_MS)
                    // The loop ends by itself once playback is flagged as not playing or the
                    // player is null, without waiting for the job to be cancelled.
                    if (!owner.isPlaying.value) break
                    val pos = owner.player?.currentPosition ?: break
                    owner.progressState.value = PlaybackPosition(pos, owner.player?.duration ?: 0L)
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        owner.applyAspectRatio(owner.videoWidth, owner.videoHeight)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        owner.surface?.release()
        owner.surface = null
        owner.player?.setVideoSurface(null)
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
