/*
 * Connects a TextureView's surface lifecycle to the MediaPlayer-based renderer, sharing its
 * surface, player and playback flags. When a surface arrives it is wrapped, attached to the player
 * and scaled, and if playback was both prepared and requested it starts, with a fresh progress
 * poller launched. Size changes reapply the transform and destruction releases the wrapped
 * surface.
 */
package net.almenex.renderer.internal

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.launch

class VideoSurfaceCallback(private val renderer: MediaPlayerVideoPlayer) : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
            renderer.surface = Surface(st)
            renderer.mediaPlayer?.setSurface(renderer.surface)
            renderer.applyVideoTransform(renderer.videoWidth, renderer.videoHeight)
            // A play request made before the surface existed resumes here, once preparation has
            // also finished.
            if (renderer.prepared && renderer.playRequested) {
                renderer.mediaPlayer?.start()
                renderer.isPlaying.value = true
                // Cancelling first keeps a single progress poller running.
                renderer.cancelPlaybackJob()
                renderer.playbackJob = renderer.scope.launch { ProgressPoller(renderer).run() }
            }
        }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
            renderer.applyVideoTransform(renderer.videoWidth, renderer.videoHeight)
        }
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            // Returning true lets TextureView release the SurfaceTexture itself.
            renderer.surface?.release(); renderer.surface = null; return true
        }
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }
