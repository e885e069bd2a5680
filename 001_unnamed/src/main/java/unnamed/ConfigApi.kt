/*
 * Builds a GET request from the base URL, the cid as a path segment and device query parameters,
 * then sends it through HttpRetry with a constant retry policy. Every outcome becomes a
 * ConfigResult: Success with body length, elapsed time and body, HttpError with the status code,
 * or NetworkError when an exception is thrown. The clock starts before HttpRetry.execute, so
 * elapsed time includes any retries.
 */
package unnamed

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import net.almenex.renderer.logging.MNetLogger

class ConfigApi(
    private val baseUrl: String
) {
    private val httpClient: OkHttpClient = HttpClientHolder.httpClient.value
    private val retryStrategy = ConstantRetryPolicy()

    suspend fun fetchConfig(params: ConfigRequestParams): ConfigResult {
        // toHttpUrl throws on a malformed URL, and this runs before the try block, so such an
        // error leaves fetchConfig instead of becoming a NetworkError.
        val url = "$baseUrl/${params.cid}"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("dn", "com.example.test")
            .addQueryParameter("os", "android")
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

        val startMs = System.currentTimeMillis()
        return try {
            val response = HttpRetry.execute(httpClient, request, retryStrategy)
            val elapsed = System.currentTimeMillis() - startMs

            if (response.isSuccessful) {
                // The body is read fully into a string before close, so closing the response
                // afterwards does not lose it.
                val body = response.body?.string()
                response.close()
                if (body != null) {
                    ConfigResult.Success(body.length, elapsed, body)
                } else {
                    MNetLogger.e(TAG, "Empty response body (HTTP ${response.code})")
                    ConfigResult.HttpError(
                        statusCode = response.code,
                        durationMs = elapsed
                    )
                }
            } else {
                val code = response.code
                response.close()
                MNetLogger.e(TAG, "Config fetch failed: HTTP $code")
                ConfigResult.HttpError(
                    statusCode = code,
                    durationMs = elapsed
                )
            }
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startMs
            MNetLogger.e(TAG, "Config fetch error: ${e.message}")
            // runCatching keeps a failing report callback from replacing the NetworkError result.
            runCatching { CallbackHolder.reportCallback?.invoke(e, "ConfigApi.fetchConfig") }
            ConfigResult.NetworkError(e.message ?: e.javaClass.simpleName, elapsed)
        }
    }

    companion object {
        private const val TAG = "ConfigApi"
    }
}
