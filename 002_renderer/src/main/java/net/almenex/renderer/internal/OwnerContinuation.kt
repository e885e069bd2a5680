/*
 * Holds the suspended state of ConsentGate.checkConsent. On resumption it stores the result, sets
 * state's top bit and re-enters checkConsent with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OwnerContinuation(
    private val owner: ConsentGate,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null; var state = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; state = state or Int.MIN_VALUE
        return owner.checkConsent(this)
    }
}

/**
 * [ConsentGate.checkConsent] in continuation-passing form, the one [OwnerContinuation] re-enters: a
 * first call starts checkConsent with a new frame as its completion; a resumed frame (state top
 * bit set) hands back checkConsent's result, which the frame then passes on to its own completion.
 */
@Suppress("UNCHECKED_CAST")
internal fun ConsentGate.checkConsent(continuation: Continuation<Any?>): Any? {
    if (continuation is OwnerContinuation && continuation.state and Int.MIN_VALUE != 0) {
        continuation.state -= Int.MIN_VALUE
        return (continuation.result as Result<Any?>).getOrThrow()
    }
    return (suspend { checkConsent() }).startCoroutineUninterceptedOrReturn(OwnerContinuation(this, continuation))
}
