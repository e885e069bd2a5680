/*
 * Fetches an image URL through the shared OkHttp client and decodes the body into a Bitmap. It
 * returns null, with logging, on a failed status or any exception.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import net.almenex.renderer.logging.MNetLogger
import okhttp3.Request

class CompanionImageLoader(private val url: String) {

    suspend fun load(): Bitmap? {
        return try {
            val request = Request.Builder().url(url).build()
            // The use block closes the response on every path, including the early return below.
            ClientProvider.httpClient.value.newCall(request).execute().use { response ->
                val body = response.body
                MNetLogger.i("CompanionView", "Companion image HTTP ${response.code}, ${body?.contentLength()} bytes")
                if (!response.isSuccessful) {
                    MNetLogger.e("CompanionView", "Companion image failed: HTTP ${response.code}")
                    // This is a non-local return out of load(), so the Bitmap decoding is never
                    // attempted.
                    return null
                }
                // A missing body or undecodable bytes also produce null, since BitmapFactory
                // returns null when it cannot decode.
                response.body?.byteStream()?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
        } catch (e: Exception) {
            MNetLogger.e("CompanionView", "Failed to load companion image: ${e.message}")
            null
        }
    }
}
