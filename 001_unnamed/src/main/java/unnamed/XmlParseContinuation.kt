/*
 * Holds the suspension state of parse: a scratch reference, the last result and the resume label.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/**
 * Continuation state for [parse].
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class XmlParseContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var scratchRef: Ref.ObjectRef<Any?>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit of label marks this call as a resume, which parse can test before
        // continuing from its saved label.
        this.label = this.label or Integer.MIN_VALUE

        return parse(null, this)
    }
}
