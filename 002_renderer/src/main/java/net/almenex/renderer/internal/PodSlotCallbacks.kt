/*
 * Reports one pod slot's video progress to the pod activity and, when that slot ends or fails,
 * advances the pod controller through the activity's runExclusive.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.PodInterstitialActivity

/** Callbacks for a single pod slot; reports progress and advances the pod when the slot ends or fails. */
internal class PodSlotCallbacks(
  private val activity: PodInterstitialActivity,
  private val slot: Int,
) : MNetAdCallbacks {

  override fun onVideoProgress(positionMs: Long, durationMs: Long) {
    if (durationMs > 0L) {
      // Progress goes to index slot * 2 as a whole percent; for example, 3000 of 12000 ms in slot
      // 1 gives index 2 and value 25.
      activity.setProgressBar(slot * 2, (positionMs * 100L / durationMs).toInt())
    }
  }

  override fun onVideoEnded(skipped: Boolean) {
    activity.setProgressBar(slot * 2, 100)
    activity.runExclusive { activity.podController.advanceSlot(skipped) }
  }

  override fun onAdFailed(error: MNetAdError) {
    MNetLogger.e("PodInterstitialActivity", "pod slot $slot failed to render (${error.message}) — advancing")
    activity.runExclusive { activity.podController.advanceSlot(false) }
  }
}
