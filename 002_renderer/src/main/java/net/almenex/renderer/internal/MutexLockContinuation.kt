/*
 * Saves ConsentGate.getUserId's suspended state: a Mutex and a ConsentGate in L$0 and L$1, plus
 * result and label. On resume it sets label's sign bit and re-enters getUserId on owner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation(
    val owner: ConsentGate,
    impl: Continuation<Any?>?
) : ContinuationImpl(impl) {
    var `L$0`: Mutex? = null
    var `L$1`: ConsentGate? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.getUserId(this)
    }
}

/**
 * [ConsentGate.getUserId] in continuation-passing form, the one [MutexLockContinuation] re-enters:
 * a first call starts getUserId with a new frame as its completion; a resumed frame (label sign bit
 * set) hands back getUserId's result, which the frame then passes on to its own completion.
 */
@Suppress("UNCHECKED_CAST")
internal fun ConsentGate.getUserId(continuation: Continuation<Any?>): Any? {
    if (continuation is MutexLockContinuation && continuation.label and Int.MIN_VALUE != 0) {
        continuation.label -= Int.MIN_VALUE
        return (continuation.result as Result<Any?>).getOrThrow()
    }
    val frame = MutexLockContinuation(this, continuation)
    return (suspend { getUserId() }).startCoroutineUninterceptedOrReturn(frame)
}
