/*
 * Keeps the suspended state of persistEvent. Resuming stores the result, sets label's sign bit and
 * calls persistEvent again with itself and a null input.
 */
package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ExchangeContinuation(
    val owner: EventLogger,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var input: String? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.persistEvent(null, this)
    }
}
