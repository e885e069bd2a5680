/*
 * Fetches an image with the shared OkHttp client and decodes it into a Bitmap, logging and
 * returning null instead of throwing on any failure.
 */
package net.almenex.renderer.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.io.use
import net.almenex.renderer.logging.MNetLogger
import okhttp3.Request

internal class CompanionImageLoader(
    private val url: String,
) {
    suspend fun load(): Bitmap? {
        return try {
            val request = Request.Builder()
                .url(url)
                .build()
            val response = HttpClientFactory.clientLazy.value
                .newCall(request)
                .execute()
            // use closes the response on every path, after the decoded result has been produced
            // inside it.
            response.use { resp ->
                MNetLogger.i("CompanionView", "Companion image HTTP ${resp.code}, ${resp.body?.contentLength()} bytes")
                if (resp.isSuccessful) {
                    // A missing body or an undecodable stream also yields null.
                    resp.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
                } else {
                    MNetLogger.e("CompanionView", "Companion image failed: HTTP ${resp.code}")
                    null
                }
            }
        } catch (e: Exception) {
            MNetLogger.e("CompanionView", "Failed to load companion image: ${e.message}")
            null
        }
    }
}
