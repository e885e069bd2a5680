@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendCallContinuation(completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var results: ArrayList<Any?>? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flag the continuation as resumed so the callee picks up where it suspended
        label = label or Int.MIN_VALUE
        return collectResults(null, this)
    }
}
