/*
 * Saves XmlParserUtils.parseValues's suspended state between resumes: eight Ref slots, an
 * ArrayList in L$8, the last result and label. invokeSuspend stores the incoming result, sets
 * label's sign bit and calls parseValues again, passing this object as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class MultiRefContinuation(impl: Continuation<Any?>?) : ContinuationImpl(impl) {
    var `L$0`: Ref.ObjectRef<*>? = null
    var `L$1`: Ref.ObjectRef<*>? = null
    var `L$2`: Ref.ObjectRef<*>? = null
    var `L$3`: Ref.ObjectRef<*>? = null
    var `L$4`: Ref.ObjectRef<*>? = null
    var `L$5`: Ref.ObjectRef<*>? = null
    var `L$6`: Ref.ObjectRef<*>? = null
    var `L$7`: Ref.ObjectRef<*>? = null
    var `L$8`: java.util.ArrayList<Any?>? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return XmlParserUtils.parseValues(null, this)
    }
}
