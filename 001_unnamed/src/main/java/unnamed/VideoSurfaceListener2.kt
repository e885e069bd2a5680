/*
 * Ties a TextureView's surface lifecycle to an ExoPlayerVideoPlayer, keeping the owner's surface
 * field in step. A new surface is created and attached when the texture becomes available. Aspect
 * fit is reapplied on size changes, and the surface is detached and released when the texture is
 * destroyed.
 */
package unnamed

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.launch

class VideoSurfaceListener2(
    private val owner: ExoPlayerVideoPlayer
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        owner.surface = Surface(st)
        owner.player?.setVideoSurface(owner.surface)
        ExoPlayerVideoPlayer.applyAspectFit(owner, owner.videoWidth, owner.videoHeight)
        
        // Starts playback that was waiting for a surface, but only if the player is prepared and
        // play was requested. Any earlier poller is cancelled so only one runs.
        if (owner.prepared && owner.playRequested) {
            owner.player?.play()
            owner._isPlaying.value = true
            owner.playbackJob?.cancel()
            owner.playbackJob = owner.scope.launch { PlaybackPoller(owner).poll() }
        }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        owner.surface?.release()
        owner.surface = null
        owner.player?.setVideoSurface(null)
        // Returning true lets TextureView release the SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        ExoPlayerVideoPlayer.applyAspectFit(owner, owner.videoWidth, owner.videoHeight)
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
