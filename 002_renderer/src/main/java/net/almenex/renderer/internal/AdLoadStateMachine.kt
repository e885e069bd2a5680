/*
 * Runs one ad-load step in continuation-passing form, with ContinuationState as the state kept
 * across its suspensions: a first call starts the step with a new ContinuationState as its
 * completion; a resumed frame (label sign bit set) hands back the step's outcome, which the frame
 * then passes on to its own completion. Written from ContinuationState, its one caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal object AdLoadStateMachine {

    @Suppress("UNCHECKED_CAST")
    fun execute(step: (suspend () -> Any?)?, continuation: Continuation<Any?>): Any? {
        if (continuation is ContinuationState && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            return (continuation.result as Result<Any?>).getOrThrow()
        }
        return step!!.startCoroutineUninterceptedOrReturn(ContinuationState(continuation as ContinuationImpl))
    }
}
