/*
 * Resumable frame for LockOwner.lock that keeps the mutex and lock owner across suspension, plus
 * the last result and a state label. The Suppress annotation permits subclassing the
 * library-internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation3(
    val owner: LockOwner,
    completion: ContinuationImpl
): ContinuationImpl(completion) {
    var mutex: Mutex? = null
    var lockOwner: LockOwner? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0


    override
    fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this frame as being resumed
        this.label = (this.label or Int.MIN_VALUE)
        // Resuming always calls the same owner's lock with this frame.
        return this.owner.lock(this)
    }
}
