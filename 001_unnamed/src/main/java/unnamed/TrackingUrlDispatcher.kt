/*
 * Sends a batch of tracking URLs on the IO dispatcher within the given scope, sharing one
 * OkHttpClient per instance.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class TrackingUrlDispatcher(private val scope: CoroutineScope) {
    private val client = OkHttpClient()

    fun dispatchUrls(
        urls: List<String>, context: AttemptInfo?, params: Int?, path: String?
    ) {
        // Created before launch, so the whole batch shares one nonce.
        val nonce = UrlMacros.generateNonce()
        scope.launch(Dispatchers.IO) { TrackingUrlSender(urls, context, params, path, nonce, client) }
    }
}
