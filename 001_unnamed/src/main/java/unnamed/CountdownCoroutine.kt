package unnamed

import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.almenex.renderer.standalone.MNetInterstitialActivity

/**
 * Updates the countdown label every 250 ms while the scope is active; once no time remains,
 * removes the label and calls [MNetInterstitialActivity.fadeInCloseButton].
 */
internal suspend fun CoroutineScope.runCountdown(owner: MNetInterstitialActivity) {
    while (isActive) {
        val remaining = owner.getRemainingMillis()
        if (remaining <= 0) {
            owner.timerView?.let { timer -> (timer.parent as? ViewGroup)?.removeView(timer) }
            owner.fadeInCloseButton()
            return
        }
        // Rounds up to whole seconds: 1001 ms shows "2" and 1000 ms shows "1". "0" never shows,
        // because zero exits above.
        val secs = ((remaining + 999) / 1000).toString()
        owner.timerView?.text = secs
        delay(250)
    }
}
