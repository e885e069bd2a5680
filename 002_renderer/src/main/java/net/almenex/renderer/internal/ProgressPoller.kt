/*
 * Loops until its coroutine is cancelled, skipping ticks while the host has no media player and
 * writing position and duration to host.progressState.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.delay

/**
 * Publishes the media player's current position and duration every 500 ms
 * while it is playing.
 */
internal class ProgressPoller(private val host: MediaPlayerVideoPlayer) {
    suspend fun run() {
        while (true) {
            delay(AppConfig.VAST_VIDEO_PROGRESS_INTERVAL_MS)
            val p = host.mediaPlayer ?: continue
            if (p.isPlaying) {
                host.progressState.value = PlaybackPosition(p.currentPosition.toLong(), p.duration.toLong())
            }
        }
    }
}
