/*
 * Suspended state for EventLogger.sendRequest: keeps the resume outcome in result and the request
 * url across suspension. invokeSuspend flags label's sign bit, then re-enters sendRequest on
 * owner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.Result
import kotlin.coroutines.jvm.internal.ContinuationImpl
import okhttp3.HttpUrl

class FetchContinuation(val owner: EventLogger, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var label = 0
    var result: Any? = null
    var url: HttpUrl? = null

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        result = outcome
        label = label or Int.MIN_VALUE
        return owner.sendRequest(null, this)
    }
}
