package unnamed

import kotlinx.coroutines.delay

/** Publishes the player's position and duration every 500 ms while it is playing. */
internal suspend fun MediaPlayerVideoPlayer.pollPlaybackProgress() {
    while (true) {
        delay(500L)
        // A null or paused player publishes nothing, so the last value stays; the loop ends only
        // when delay() is cancelled.
        val player = mediaPlayer ?: continue
        if (!player.isPlaying) continue

        val currentPosition = player.currentPosition
        val duration = player.duration
        completionState.value = PlaybackProgress(currentPosition, duration)
    }
}
