/*
 * Publishes the owner's playback position and duration every 500 ms, but only while its player
 * exists and is playing.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.delay
import net.almenex.media3.common.C

internal class PlaybackPositionPoller(
    private val owner: ExoPlayerVideoPlayer,
) {
    /**
     * Returns Nothing because the loop ends only when the coroutine is cancelled, which delay
     * raises as an exception.
     */
    suspend fun poll(): Nothing {
        while (true) {
            delay(AppConfig.VAST_VIDEO_PROGRESS_INTERVAL_MS)
            val player = owner.player ?: continue
            if (player.isPlaying) {
                owner.progressState.value =
                    PlaybackPosition(
                        player.currentPosition,
                        // the player reports this value while the duration is unknown
                        player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                    )
            }
        }
    }
}
