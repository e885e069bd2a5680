/*
 * Ties a TextureView's surface lifecycle to a MediaPlayerVideoPlayer by reading and updating the
 * player's surface, transform and playback fields directly.
 */
package unnamed

import kotlinx.coroutines.launch

class VideoSurfaceListener(
    private val player: MediaPlayerVideoPlayer
) : android.view.TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
        // Wraps the texture in a Surface, stores it on the player and attaches it to the media
        // player when one exists.
        player.surface = android.view.Surface(st).also { player.mediaPlayer?.setSurface(it) }
        player.applyVideoTransform(player.videoWidth, player.videoHeight)
        // Starts only if preparation finished and play was already requested. The old progress job
        // is cancelled first, so a single tracker runs.
        if (player.prepared && player.playRequested) {
            player.mediaPlayer?.start()
            player._isPlaying.value = true
            player.cancelProgressJob()
            player.progressJob = player.scope.launch { player.startProgressTracking() }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
        player.applyVideoTransform(player.videoWidth, player.videoHeight)
    }

    override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {
        // Returning true tells TextureView the SurfaceTexture may be released.
        player.surface?.release(); player.surface = null; return true
    }

    override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
}
