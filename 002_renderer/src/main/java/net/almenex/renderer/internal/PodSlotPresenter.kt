/*
 * Chooses and shows the content for each slot of an ad pod inside PodInterstitialActivity.
 * advanceSlot picks a PodAction from the current slot and the companion flag, and performAction
 * carries it out through activity methods using the cursor's current slot index.
 */
package net.almenex.renderer.internal

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.PodInterstitialActivity

/**
 * Decides what [activity] shows for each pod slot.
 *
 * Responsibilities:
 * - Keeps the slot cursor (delegated to [AdPod]).
 * - Selects and executes a [PodAction] per slot via [performAction].
 * - Launches the delayed refresh coroutine ([DelayedPodRefresh]).
 *
 * Owns its own [AdPod] cursor, so it is initialised without one.
 */
internal class PodSlotPresenter(
    private val podSlots: List<PodResponseParser.PodSlot>,
    private val activity: PodInterstitialActivity,
) {
    /**
     * Sized to the slot list; its currentSlot indexes podSlots, so podSlots must not be empty.
     */
    internal val slotCursor: AdPod = AdPod(podSlots.size)

    /**
     * Determines the next [PodAction] for the current slot and executes it.
     *
     * Priority order:
     * 1. Companion — when [showPipSlot] is true.
     * 2. End card — when the current slot has an end-card markup.
     * 3. Otherwise the action returned by advancing the slot cursor.
     */
    fun advanceSlot(
        showPipSlot: Boolean,
    ) {
        val initialIndex = slotCursor.currentSlot
        val slot = podSlots[initialIndex]
        val action = when {
            showPipSlot                    -> PodAction.SHOW_COMPANION
            slot.endCardAdm != null        -> PodAction.SHOW_END_CARD
            else                           -> slotCursor.advance()
        }
        performAction(action)
    }

    fun performAction(action: PodAction) {
        // Read after any advance, so NEXT_SLOT shows the slot the cursor moved to.
        val idx = slotCursor.currentSlot
        when (action) {
            PodAction.SHOW_COMPANION -> {
                // Pending work is cancelled before the delayed refresh job is stored, so only one
                // such job is live. Progress is idx*2 out of 100, for example 6 for slot 3.
                activity.cancelPendingWork()
                activity.setProgressBar(idx * 2, 100)
                activity.pendingJob = activity.lifecycleScope.launch(block = DelayedPodRefresh(activity, idx, null) as suspend CoroutineScope.() -> Unit)
            }
            PodAction.SHOW_END_CARD -> activity.showEndCardSlot(idx, podSlots[idx])
            PodAction.NEXT_SLOT     -> activity.showPodSlot(idx, podSlots[idx])
            PodAction.FINISH -> {
                // Finishes only when nothing was rendered; otherwise FINISH leaves the activity
                // as it is.
                if (!activity.anySlotRendered) {
                    MNetLogger.e("PodInterstitialActivity", "no pod slot could be rendered \u2014 dismissing")
                    activity.finish()
                }
            }
        }
    }
}
