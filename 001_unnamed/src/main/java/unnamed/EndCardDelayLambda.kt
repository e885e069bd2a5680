/*
 * Waits delayMs, then acts only if the interstitial is still in its PRIMARY phase. It asks the
 * end-card controller to swap, then either enters the end-card phase or finishes the activity.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitialActivity

class EndCardDelayLambda(
    private val delayMs: Long,
    private val activity: MNetInterstitialActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        if (activity.phase == PrimaryCreativePhase.PRIMARY) {
            MNetLogger.i("MNetInterstitialActivity", "End card display delay elapsed ($delayMs" + "ms) — swapping to end card")
            // A null controller counts as DISMISS, so the activity finishes.
            val action = activity.endCardController?.swapToEndCard() ?: EndCardAction.DISMISS
            if (action == EndCardAction.SWAPPED_TO_ENDCARD) {
                activity.enterEndCardPhase(true)
            } else {
                activity.finish()
            }
        }
    }
}
