/*
 * Ends an interstitial pod slot: animates the activity's progress, then advances the pod
 * controller's slot queue through the activity's runExclusive block.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.standalone.PodInterstitialActivity

/**
 * Runs the slot's progress animation on [PodInterstitialActivity] for
 * [PodInterstitialActivity.displayDurationMs] and then advances the slot
 * queue via the controller.
 */
internal object PodHideDelay {

    fun hidePod(activity: PodInterstitialActivity) {
        // showPipSlot = false: the slot's end card or the next slot follows, never the companion.
        activity.podController.advanceSlot(showPipSlot = false)
    }

    suspend fun hideAfterDelay(
        activity: PodInterstitialActivity,
        slotIndex: Int,
    ) {
        val duration = slotIndex * 2
        val durationMs = activity.displayDurationMs
        activity.animateProgress(duration, durationMs)
        activity.runExclusive { hidePod(activity) }
    }
}
