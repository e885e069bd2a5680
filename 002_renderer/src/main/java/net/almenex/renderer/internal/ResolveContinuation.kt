/*
 * Holds suspended state for AdRenderer.render, so the label, AdNodeConfig cursor, source and
 * collected list outlive each suspension. On resume, invokeSuspend stores the result, sets the
 * label's sign bit and enters render again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation scratch area for [AdRenderer.render]. */
internal class ResolveContinuation(
    val owner: AdRenderer,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var labelState: Int = 0
    var cursor: AdNodeConfig? = null
    var result: Any? = null
    var source: LabeledList? = null
    var collected: ArrayList<Any?>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result; labelState = labelState or Int.MIN_VALUE
        return owner.render(null, null, 0.0, null, this)
    }
}

/**
 * [AdRenderer.render] in continuation-passing form, the one [ResolveContinuation] re-enters: a
 * first call starts render with a new frame as its completion (the frame keeps the chain config
 * and the tag's ad list); a resumed frame (label sign bit set) hands back render's result, which
 * the frame then passes on to its own completion.
 */
@Suppress("UNCHECKED_CAST")
internal fun AdRenderer.render(
    request: LabeledList?,
    contentUrl: AdNodeConfig?,
    timeout: Double,
    appScreenData: ScreenData?,
    continuation: Continuation<Any?>,
): Any? {
    if (continuation is ResolveContinuation && continuation.labelState and Int.MIN_VALUE != 0) {
        continuation.labelState -= Int.MIN_VALUE
        return (continuation.result as Result<Any?>).getOrThrow()
    }
    val frame = ResolveContinuation(this, continuation)
    frame.cursor = contentUrl
    frame.source = request
    return (suspend { render(request!!, contentUrl, timeout, appScreenData!!) }).startCoroutineUninterceptedOrReturn(frame)
}
