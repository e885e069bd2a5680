/*
 * Fetches a configuration document over HTTP GET and sorts the outcome into AdRendererBase variants.
 * The URL is the base plus the cid as a path segment, with app, OS, SDK version, device and screen
 * values as query parameters. The request runs through HttpRetry with a ConstantRetryPolicy. The
 * outcomes are Success carrying the body and its length, HttpError for a non-success status or a
 * missing body, and NetworkError for any exception, each with the elapsed milliseconds.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import kotlin.coroutines.cancellation.CancellationException

class ConfigApi(private val baseUrl: String) {
    private val httpClient = HttpClientFactory.clientLazy.value
    private val callback = ConstantRetryPolicy()

    suspend fun fetchConfig(params: ConfigRequestParams): AdRendererBase {
        val url = "$baseUrl/${params.cid}".toHttpUrl().newBuilder()
            .addQueryParameter("dn", params.appBundleId)
            .addQueryParameter("os", params.os)
            .addQueryParameter("v", params.sdkVersion)
            .addQueryParameter("device_name", params.deviceName)
            .addQueryParameter("screen_orientation", params.screenOrientation)
            .addQueryParameter("screen_width", params.screenWidth.toString())
            .addQueryParameter("screen_height", params.screenHeight.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // Timing starts before executeWithRetry, so the reported duration covers the whole
        // retrying call plus body reading.
        val startTime = System.currentTimeMillis()

        return try {
            val response = HttpRetry.executeWithRetry(httpClient, request, callback)
            val duration = System.currentTimeMillis() - startTime

            try {
                if (!response.isSuccessful) {
                    val code = response.code
                    // The response is closed before returning, so the connection is released even
                    // though no body is read.
                    response.close()
                    MNetLogger.e("ConfigApi", "Config fetch failed: HTTP $code")
                    return TimedHttpError(code, duration)
                }

                // The body is read fully into a string before closing, because it cannot be read
                // after close.
                val body = response.body?.string()
                response.close()

                if (body == null) {
                    // The status code can still be read here because it lives on the response
                    // object, not in the closed body.
                    MNetLogger.e("ConfigApi", "Empty response body (HTTP ${response.code})")
                    return TimedHttpError(response.code, duration)
                }

                return SuccessResult(body.length, duration, body)
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                MNetLogger.e("ConfigApi", "Config fetch error: ${e.message}")
                // runCatching keeps a throwing handler from replacing the NetworkError result, and
                // nothing is called when no handler is set.
                runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "ConfigApi.fetchConfig") }
                // When the exception has no message, its simple class name becomes the error text.
                return NetworkError(e.message ?: e.javaClass.simpleName, duration)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val duration = System.currentTimeMillis() - startTime
            MNetLogger.e("ConfigApi", "Config fetch error: ${e.message}")
            runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "ConfigApi.fetchConfig") }
            return NetworkError(e.message ?: e.javaClass.simpleName, duration)
        }
    }
}
