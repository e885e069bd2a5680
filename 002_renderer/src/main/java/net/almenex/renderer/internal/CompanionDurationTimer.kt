/*
 * After a suspending delay, checks the activity phase and, if still in the companion phase, logs
 * and advances the activity.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.delay
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitialActivity

/**
 * One-shot timer that triggers [MNetInterstitialActivity.exitOrEndCard] after [durationMs]
 * if the activity is still in the companion phase.
 */
internal class CompanionDurationTimer(
    private val durationMs: Long,
    private val activity: MNetInterstitialActivity,
) {

    suspend fun run() {
        // The delay is cancellable, so cancelling the running coroutine stops the timer without
        // advancing.
        delay(durationMs)
        // Skips advancing if the activity has already left the companion phase.
        if (activity.phaseModel.phase == PhaseType.COMPANION) {
            MNetLogger.i(
                TAG,
                "Companion duration elapsed (${durationMs}ms) — advancing"
            )
            activity.exitOrEndCard()
        }
    }

    companion object {
        private const val TAG = "MNetInterstitialActivity"
    }
}
