/*
 * Holds suspended state for ComponentResolver.resolve, so the label, Config cursor, source and
 * collected list outlive each suspension. On resume, invokeSuspend stores the result, sets the
 * label's sign bit and enters resolve again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation scratch area for [ComponentResolver.resolve]. */
internal class ResolveContinuation(
    val owner: ComponentResolver,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var labelState: Int = 0
    var cursor: Config? = null
    var result: Any? = null
    var source: ComponentSource? = null
    var collected: ArrayList<Any?>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; labelState = labelState or Int.MIN_VALUE
        return owner.resolve(null, null, null, null, 0.0, null, null, this)
    }
}
