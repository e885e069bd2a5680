/*
 * Fires tracking pings in the background without reporting results to the caller.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends GET requests to the given tracking URLs; failures are ignored.
 */
internal class TrackingSender(private val scope: CoroutineScope) {

    private val httpClient: OkHttpClient = HttpClientFactory.clientLazy.value

    fun sendTrackingUrls(urls: List<String>, error: CacheError?, skipProgress: Int?, creativeId: String?) {
        // One nonce per call is shared by every URL in the batch.
        val nonce = TrackingUrlBuilder.newNonce()
        // Returns at once; requests run on the IO dispatcher within the given scope.
        scope.launch(Dispatchers.IO) {
            // URLs are requested one after another in list order.
            urls.forEach { url ->
                try {
                    // A failure here or in the request only skips this URL; the rest still run.
                    val resolved = TrackingUrlBuilder.buildUrl(url, error?.code, skipProgress, creativeId, nonce)
                    val request = Request.Builder().url(resolved).build()
                    // Closing the response releases the connection.
                    httpClient.newCall(request).execute().close()
                } catch (e: Exception) {
                }
            }
        }
    }
}
