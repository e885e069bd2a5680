/*
 * Runs a blocking GET through the loader's OkHttp client, returning the body text or throwing
 * IOException on non-2xx status or no body.
 */
package unnamed

import java.io.IOException
import okhttp3.Request

internal suspend fun fetchString(url: String, http: AdLoader): String {
    val request = Request.Builder().url(url).build()
    return http.okHttpClient.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        resp.body?.string() ?: throw IOException("Empty response body")
    }
}
