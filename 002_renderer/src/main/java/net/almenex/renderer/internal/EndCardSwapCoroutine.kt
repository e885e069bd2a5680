/*
 * Waits delayMillis, then switches the interstitial to its end card only if it is still in the
 * primary phase. Otherwise the wait ends with no effect.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.delay
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitialActivity

internal class EndCardSwapCoroutine(
    private val delayMillis: Long,
    private val activity: MNetInterstitialActivity
) {
    suspend fun execute() {
        delay(delayMillis)
        if (activity.phaseModel.phase == PhaseType.PRIMARY) {
            MNetLogger.i("MNetInterstitialActivity", "End card display delay elapsed (${delayMillis}ms) — swapping to end card")
            activity.exitOrEndCard()
        }
    }
}
