@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

class MutexLockContinuation2(
    private val owner: PendingEventStore,
    completion: Continuation<Any?>?
) :
    ContinuationImpl(completion) {
    /**
     * Holds the mutex while suspended, so readEvents can continue and later release it.
     */
    var mutex: Mutex? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flag the continuation as resumed so the callee picks up where it suspended
        label = label or Int.MIN_VALUE
        // Re-enters readEvents with this continuation to continue after the suspension.
        return owner.readEvents(this)
    }
}
