/*
 * Polls the interstitial activity every 250 ms while the scope is active. On each pass it derives
 * a countdown state from the phase model and the elapsed timer, then updates the label or reveals
 * the close button. The inactive state ends the loop, so the reward, label removal and close
 * button happen once.
 */
package net.almenex.renderer.internal

import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.almenex.renderer.standalone.MNetInterstitialActivity

internal class CountdownUpdater(private val activity: MNetInterstitialActivity) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val model = activity.phaseModel
            val now = activity.elapsedTimer.currentPosition(SystemClock.elapsedRealtime())
            // A live primary phase follows playback rather than time: paused or ended makes the
            // countdown inactive, otherwise nothing is shown.
            val state = if (model.phase == PhaseType.PRIMARY && model.live) {
                if (model.paused || model.ended) CountdownInactive.instance else CountdownNone.instance
            } else {
                val elapsed = now - model.elapsedMs; val duration = model.durationMs
                // Example: with duration 5000, countdownMs 3000 and elapsed 6200, elapsed is below
                // 8000 and not below 5000, so the label shows (1800+999)/1000 = 2.
                if (elapsed >= model.countdownMs + duration) CountdownInactive.instance
                else if (elapsed < duration) CountdownNone.instance
                // Remaining time rounded up to whole seconds
                else CountdownSeconds(((model.countdownMs + duration - elapsed + 999) / 1000).toInt())
            }
            when (state) {
                is CountdownInactive -> {
                    // The phase is read again, and the reward is only notified when the countdown
                    // finishes in the primary phase.
                    if (activity.phaseModel.phase == PhaseType.PRIMARY) activity.notifyReward()
                    activity.removeLabel(); activity.closeButton?.visibility = View.VISIBLE; break
                }
                is CountdownSeconds -> {
                    activity.addLabel()
                    activity.label?.text = if (activity.isPrimaryRewardable()) {
                        val controls = activity.controls
                        // The offset is truncated to whole seconds, so 5500 ms shows as 5.
                        controls.skipLabel.replace("{remaining}", state.seconds.toString()).replace("{offset}", (controls.skipOffsetMs / 1000).toString())
                    } else state.seconds.toString()
                }
                is CountdownNone -> {}
            }
            delay(250)
        }
    }
}
