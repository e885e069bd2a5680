/*
 * Every 500 ms, publishes the owner's player position and duration to its progress state while the
 * player exists and is playing.
 */
package unnamed

import kotlinx.coroutines.delay

internal class PlaybackPoller(
    private val owner: ExoPlayerVideoPlayer,
) {
    suspend fun poll() {
        // Runs until the calling coroutine is cancelled at the delay.
        while (true) {
            delay(500)
            val player = owner.player ?: continue
            if (!player.isPlaying) continue

            // -9223372036854775807 is ExoPlayer's C.TIME_UNSET
            val duration = player.duration.let { if (it == -9223372036854775807L) 0L else it }
            owner._progressState.value =
                PlaybackPosition(
                    player.currentPosition,
                    duration,
                )
        }
    }
}
