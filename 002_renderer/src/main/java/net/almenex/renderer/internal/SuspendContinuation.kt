/*
 * Saves XmlParserUtils.parseValue's suspended state (one Ref in L$0, plus result and label). On
 * resume it stores the result, sets label's sign bit and re-enters parseValue with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class SuspendContinuation(impl: Continuation<Any?>?) : ContinuationImpl(impl) {
    var `L$0`: Ref.ObjectRef<*>? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return XmlParserUtils.parseValue(null, this)
    }
}
