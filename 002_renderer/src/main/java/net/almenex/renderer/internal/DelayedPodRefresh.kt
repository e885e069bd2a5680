/*
 * Coroutine body that waits for a progress animation of one pod slot, then runs the pod
 * controller's action for the slot its cursor advances to, inside activity.runExclusive.
 * At label 0 it starts the wait and returns the suspension marker if animateProgress suspends. At
 * label 1 it resumes after that wait. Both paths fall through to the action.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import net.almenex.renderer.standalone.PodInterstitialActivity

/**
 * Waits via [PodInterstitialActivity.animateProgress] for slot [index], then performs the pod
 * controller's next action through [PodInterstitialActivity.runExclusive].
 */
internal class DelayedPodRefresh(
    val activity: PodInterstitialActivity,
    val index: Int,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    var label = 0

    override fun invokeSuspend(outcome: Result<Any?>): Any? = COROUTINE_SUSPENDED.let { suspended ->
        when (label) {
            0 -> {
                outcome.getOrThrow()
                label = 1
                // The animation step is 2 * index + 1, so index 2 waits on step 5, with
                // endCardDurationMs passed along.
                if (suspend { activity.animateProgress(2 * index + 1, activity.endCardDurationMs) }.startCoroutineUninterceptedOrReturn(this) === suspended) return@let suspended
            }
            1 -> outcome.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        activity.runExclusive { performCurrentAction(activity) }
        Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        DelayedPodRefresh(activity, index, completion as Continuation<Any?>)

    /**
     * invoke builds a fresh instance and starts it at label 0, so each call runs its own wait.
     */
    override operator fun invoke(o: Any?, o1: Any?): Any? =
        DelayedPodRefresh(activity, index, o1 as Continuation<Any?>).invokeSuspend(Result.success(Unit))

    companion object {
        fun performCurrentAction(activity: PodInterstitialActivity) {
            val controller = activity.podController
            controller.performAction(controller.slotCursor.advance())
        }
    }
}
