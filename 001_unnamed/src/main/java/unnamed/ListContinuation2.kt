/*
 * Keeps the suspended state and item list of collectList. Resuming stores the result, sets label's
 * sign bit and calls BatchSuspendFunctions.collectList again with itself.
 */
package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ListContinuation2(completion: ContinuationImpl?) : ContinuationImpl(completion) {
    var items: ArrayList<Any?>? = null
    var result: Any? = null
    var label: Int = 0
    
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return BatchSuspendFunctions.collectList(null, this)
    }
}
