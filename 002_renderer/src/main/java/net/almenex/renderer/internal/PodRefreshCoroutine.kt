/*
 * Animates a pod slot's progress, then, once animateProgress returns, has the pod controller act
 * on the advanced slot cursor inside runExclusive.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.standalone.PodInterstitialActivity

/**
 * Waits for the progress animation of the pod slot at [index] to finish, then lets the
 * pod controller act on the next slot.
 */
internal class PodRefreshCoroutine(
    private val activity: PodInterstitialActivity,
    private val index: Int,
) {
    suspend fun refreshPod() {
        val requestId = PodInterstitialActivity.lastRequestId
        // Grows by two per slot: index 0 gives 1, index 3 gives 7.
        val sdkDuration = index * 2 + 1
        val endMs = activity.endCardDurationMs
        activity.animateProgress(sdkDuration, endMs)
        activity.runExclusive {
            val pc = activity.podController
            pc.performAction(pc.slotCursor.advance())
        }
    }
}
