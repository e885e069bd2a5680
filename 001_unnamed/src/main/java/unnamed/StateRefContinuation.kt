/*
 * Keeps the suspended state of BatchSuspendFunctions.runWithRefs: eleven Ref.ObjectRef slots, the
 * resume result and label. Resuming stores the result, sets label's sign bit and calls runWithRefs
 * again with a null first argument and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class StateRefContinuation(completion: ContinuationImpl?) : ContinuationImpl(completion) {
    var localRef0: Ref.ObjectRef<*>? = null
    var localRef1: Ref.ObjectRef<*>? = null
    var localRef2: Ref.ObjectRef<*>? = null
    var localRef3: Ref.ObjectRef<*>? = null
    var localRef4: Ref.ObjectRef<*>? = null
    var localRef5: Ref.ObjectRef<*>? = null
    var localRef6: Ref.ObjectRef<*>? = null
    var localRef7: Ref.ObjectRef<*>? = null
    var localRef8: Ref.ObjectRef<*>? = null
    var localRef9: Ref.ObjectRef<*>? = null
    var localRef10: Ref.ObjectRef<*>? = null
    var result: Any? = null
    var label: Int = 0
    
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return BatchSuspendFunctions.runWithRefs(null, this)
    }
}
