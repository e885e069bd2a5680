/*
 * Publishes the owner's playback position and duration every 500 ms, but only while its player
 * exists and is playing.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.delay

internal class PlaybackPositionPoller(
    private val owner: ExoPlayerVideoPlayer,
) {
    /**
     * Returns Nothing because the loop ends only when the coroutine is cancelled, which delay
     * raises as an exception.
     */
    suspend fun poll(): Nothing {
        while (true) {
            delay(500)
            val player = owner.player ?: continue
            if (player.isPlaying) {
                owner.progressState.value =
                    PlaybackPosition(
                        player.currentPosition,
                        // the player reports this value while the duration is unknown
                        player.duration.takeIf { it != -9223372036854775807L } ?: 0L,
                    )
            }
        }
    }
}
