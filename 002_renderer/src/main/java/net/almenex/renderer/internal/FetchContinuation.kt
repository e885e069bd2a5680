/*
 * Suspended state for EventLogger.sendRequest: keeps the resume outcome in result and the request
 * url across suspension. invokeSuspend flags label's sign bit, then re-enters sendRequest on
 * owner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import okhttp3.HttpUrl

internal class FetchContinuation(val owner: EventLogger, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var url: HttpUrl? = null

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        result = outcome
        label = label or Int.MIN_VALUE
        return owner.sendRequest(null, this)
    }
}

/**
 * [EventLogger.sendRequest] in continuation-passing form, the one [FetchContinuation] re-enters: a
 * first call starts sendRequest with a new frame as its completion (the frame keeps [url]); a
 * resumed frame (label sign bit set) hands back sendRequest's result, which the frame then passes
 * on to its own completion.
 */
@Suppress("UNCHECKED_CAST")
internal fun EventLogger.sendRequest(url: HttpUrl?, continuation: Continuation<Any?>): Any? {
    if (continuation is FetchContinuation && continuation.label and Int.MIN_VALUE != 0) {
        continuation.label -= Int.MIN_VALUE
        return (continuation.result as Result<Any?>).getOrThrow()
    }
    val frame = FetchContinuation(this, continuation)
    frame.url = url
    return (suspend { sendRequest(url!!) }).startCoroutineUninterceptedOrReturn(frame)
}
