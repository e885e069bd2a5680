/*
 * Holds the suspended state of AdLoader.load for one owner; invokeSuspend records the resumed
 * result and re-enters load on that owner.
 */
package unnamed

/** Continuation state for [AdLoader.load]. */
class SuspendResultContinuation(private val owner: AdLoader) {
    var text: String? = null
    var result: Any? = null
    var stateLabel: Int = 0
    fun invokeSuspend  (result: Any?): Any? {
        this.result  = result
        stateLabel = stateLabel or Int.MIN_VALUE
        return owner.load(null, this)
    }
}
