package unnamed

// Keeps the player in step with the requested playing state unless playback has finished.
internal fun playbackSyncLambda(
    finishedCheck: () -> Boolean,
    readyCheck: () -> Boolean,
    mediaController: VideoPlaybackState,
): suspend (Boolean) -> Unit = sync@{ playing ->
    if (finishedCheck()) return@sync
    // play() runs only when readyCheck reports false; otherwise a true request changes nothing.
    if (playing && !readyCheck()) {
        mediaController.play()
    } else if (!playing) {
        mediaController.pause()
    }
}
