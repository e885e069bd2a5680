/*
 * Contract for a video player: transport controls, source loading and muting, MutableStateFlows
 * for playing, first-frame time, progress and errors, a Pair snapshot of the video size from
 * playbackState, and the View that renders it.
 */
package net.almenex.renderer.internal

import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow

interface VideoPlayer {

    fun play()
    fun pause()
    fun stop()
    fun destroy()

    fun loadSource(url: String?)
    fun setMuted(mute: Boolean)

    val isMuted: Boolean

    val isPlaying: MutableStateFlow<Boolean>
    val volumeState: MutableStateFlow<Long?>
    val errors: MutableStateFlow<PlayerError?>
    val progressState: MutableStateFlow<PlaybackState?>
    val playbackState: Pair<Int, Int>?

    val view: View

}
