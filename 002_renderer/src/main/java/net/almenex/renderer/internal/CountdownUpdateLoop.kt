/*
 * Drives a skip countdown by polling the overlay's timer every 250 ms and turning elapsed ad time
 * into a label or a dismissal. run suspends until the countdown ends and returns right after
 * dismiss.
 */
package net.almenex.renderer.internal

import android.os.SystemClock

import kotlinx.coroutines.delay

/** Periodically reads the timer state to update the countdown label. */
internal class CountdownUpdateLoop(private val timer: PodInterstitialOverlay) {

  /** Polls the timer state and mutates label text until the countdown ends and the overlay is dismissed. */
  suspend fun run() {
    while (true) {
      val elapsedAdMs = timer.timerState.currentPosition(SystemClock.elapsedRealtime())
      // Example: delay 5000 and duration 10000 give 15000. Elapsed 6200 leaves 8800 ms, shown as
      // (8800+999)/1000 = 9 seconds, so the count rounds up.
      val durationReachedAt = timer.delayMillis + timer.durationMillis
      val state = when {
        elapsedAdMs >= durationReachedAt -> CountdownInactive.instance
        elapsedAdMs < timer.delayMillis -> CountdownNone.instance
        else -> CountdownSeconds(((durationReachedAt - elapsedAdMs + 999) / 1_000L).toInt())
      }
      when (state) {
        is CountdownInactive -> {
          timer.showCloseButton()
          return
        }
        is CountdownSeconds -> presentSeconds(state)
        is CountdownNone -> Unit
      }
      delay(250)
    }
  }

  /** Rebuilds label text from the remaining seconds and the loaded countdown config. */
  private fun presentSeconds(state: CountdownSeconds) {
    timer.addLabel()
    // The label is shown before this check, and a missing label view only skips this tick's text
    // update.
    val label = timer.labelView ?: return
    val remaining = state.seconds
    val config = timer.config
    val text = when {
      config == null -> remaining.toString()
      timer.rounded -> config.skipLabel
        .replace("{remaining}", remaining.toString())
        .replace("{offset}", (config.skipOffsetMs / 1_000L).toString())
      else -> remaining.toString()
    }
    label.text = text
  }
}
