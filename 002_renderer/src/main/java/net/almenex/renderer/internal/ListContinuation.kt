/*
 * Holds the suspended state of XmlParserUtils.collectItems, including an items list. Resuming
 * stores the result, sets state's top bit and re-enters collectItems.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ListContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var items: ArrayList<Any?>? = null; var result: Any? = null; var state = 0
    override fun invokeSuspend(result: Result<Any?>): Any? { this.result = result; state = state or Int.MIN_VALUE; return XmlParserUtils.collectItems(null, this) }
}
