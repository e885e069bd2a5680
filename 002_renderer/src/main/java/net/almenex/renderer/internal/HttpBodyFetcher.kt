/*
 * Downloads a URL with the renderer's OkHttp client and returns the body text. use closes the
 * response on every path, and a non-2xx status such as 404 throws IOException("HTTP 404").
 */
package net.almenex.renderer.internal

import java.io.IOException
import okhttp3.Request

/**
 * Fetches a URL and returns its response body as a string, or throws [IOException] on an
 * unsuccessful response or an empty body.
 */
internal class HttpBodyFetcher(
    private val request: WrapperAd,
    private val client: AdRenderer,
) {
    suspend fun fetch(): String {
        val httpRequest = Request.Builder().url(request.vastAdTagUrl).build()
        return client.httpClient.newCall(httpRequest).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body?.string() ?: throw IOException("Empty response body")
        }
    }
}
