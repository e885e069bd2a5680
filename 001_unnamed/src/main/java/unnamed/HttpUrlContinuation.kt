/*
 * Keeps the suspended state of appendUserId, including the url. Resuming stores the result, sets
 * label's sign bit and calls appendUserId again with itself and a null url.
 */
package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl
import okhttp3.HttpUrl

class HttpUrlContinuation(
    val owner: AdvertisingIdConsentGate,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var url: HttpUrl? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.appendUserId(null, this)
    }
}
