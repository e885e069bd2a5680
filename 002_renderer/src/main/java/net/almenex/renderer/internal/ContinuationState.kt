/*
 * Holds the suspended state of AdLoadStateMachine.execute: result keeps the resume outcome and
 * refA and refB carry object refs across suspension. invokeSuspend flags label's sign bit, then
 * re-enters execute with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.Result
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class ContinuationState(completion: ContinuationImpl) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null

    var refA: Ref.ObjectRef<*>? = null
    var refB: Ref.ObjectRef<*>? = null

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        result = outcome
        label = label or Int.MIN_VALUE
        return AdLoadStateMachine.execute(null, this)
    }
}
