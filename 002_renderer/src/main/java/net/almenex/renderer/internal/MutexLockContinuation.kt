/*
 * Saves ConsentGate.getUserId's suspended state: a Mutex and a ConsentGate in L$0 and L$1, plus
 * result and label. On resume it sets label's sign bit and re-enters getUserId on owner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation(
    val owner: ConsentGate,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {
    var `L$0`: Mutex? = null
    var `L$1`: ConsentGate? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.getUserId(this)
    }
}
