/*
 * Sends tracking beacons over HTTP and maps each outcome to OK, DISCARD or PERSIST. fire builds
 * the request, runs it with retries, closes the response and classifies the status code; any
 * exception yields PERSIST.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BeaconClient {
    private val client: OkHttpClient = HttpClientFactory.clientLazy.value
    private val listener: RetryPolicy = ConstantRetryPolicy()

    @Suppress("TooGenericExceptionCaught")
    suspend fun fire(url: String): StoreResult = try {
        val req = buildRequest(url)
        val res = HttpRetry.executeWithRetry(client, req, listener)
        val code = res.code
        res.close()
        classifyStatus(code)
    } catch (e: Exception) {
        MNetLogger.e("BeaconClient", "fire failed: ${e.message}, will persist for retry")
        StoreResult.PERSIST
    }

    companion object {
        private val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded".toMediaType()

        fun buildRequest(url: String): Request {
            // A URL of up to 8000 characters goes out unchanged as a GET.
            if (url.length <= 8000) {
                return Request.Builder().url(url).get().build()
            }
            val qIdx = url.indexOf('?')
            // With no query, or with the question mark first or last, there is nothing to move
            // into a body, so GET is kept. For example, a 9000-character URL with its question
            // mark at index 40 posts characters 41 onward as a form body to the first 40
            // characters.
            if (qIdx <= 0 || qIdx == url.length - 1) {
                return Request.Builder().url(url).get().build()
            }
            val base = url.substring(0, qIdx)
            val query = url.substring(qIdx + 1)
            MNetLogger.d("BeaconClient", "url over 8000B (${url.length}B), switching to POST")
            return Request.Builder()
                .url(base)
                .post(query.toRequestBody(FORM_CONTENT_TYPE))
                .build()
        }

        fun classifyStatus(code: Int): StoreResult = when {
            code in 200..299 -> {
                MNetLogger.d("BeaconClient", "ok $code")
                StoreResult.OK
            }
            // 408 and 429 are excluded here, so timeouts and rate limits fall through to PERSIST
            // for a later retry instead of being discarded.
            code in 400..499 && code != 429 && code != 408 -> {
                MNetLogger.e("BeaconClient", "client error $code, discarding")
                StoreResult.DISCARD
            }
            else -> {
                MNetLogger.e("BeaconClient", "http $code, will persist for retry")
                StoreResult.PERSIST
            }
        }
    }
}
