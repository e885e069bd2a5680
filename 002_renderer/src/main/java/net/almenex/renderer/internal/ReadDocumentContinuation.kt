/*
 * Keeps the resumption label and the last result for XmlParserUtils.readDocument. invokeSuspend
 * records the result, sets the label's sign bit and calls readDocument again with this
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation scratch area for [XmlParserUtils.readDocument].
 */
internal class ReadDocumentContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: Any? = null
    var labelState: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; labelState = labelState or Int.MIN_VALUE
        return XmlParserUtils.readDocument(null, this)
    }
}
