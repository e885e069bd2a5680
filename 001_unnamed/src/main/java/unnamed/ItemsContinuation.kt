/*
 * Resumable frame for BatchSuspendFunctions.process that keeps its items list, the last result and
 * a state label. Each resume re-enters process with this frame. The Suppress annotation permits
 * subclassing the library-internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ItemsContinuation
    (completion: ContinuationImpl) :
    ContinuationImpl(completion) {
    var items: ArrayList<Any?>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this frame as being resumed
        label = (label or Int.MIN_VALUE)
        return BatchSuspendFunctions.process(null, this)
    }
}
