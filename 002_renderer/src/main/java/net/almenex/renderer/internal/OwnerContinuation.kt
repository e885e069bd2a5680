/*
 * Holds the suspended state of HttpClient.checkConsent. On resumption it stores the result, sets
 * state's top bit and re-enters checkConsent with itself.
 */
package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OwnerContinuation(
    private val owner: HttpClient,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null; var state = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; state = state or Int.MIN_VALUE
        return owner.checkConsent(this)
    }
}
