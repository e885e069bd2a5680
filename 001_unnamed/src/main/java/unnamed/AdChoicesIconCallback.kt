/*
 * Handles the OkHttp result of an icon download for AdChoicesIconCache. A decoded bitmap is stored
 * and handed to every queued listener. Any failure clears the loading flag and drops queued
 * listeners without calling them. All cache changes happen under a lock on AdChoicesIconCache.
 */
package unnamed

import android.graphics.BitmapFactory
import java.io.IOException
import net.almenex.renderer.logging.MNetLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AdChoicesIconCallback : Callback {

    override fun onFailure(call: Call, e: IOException) {
        MNetLogger.e("AdChoicesIconCache", "Icon load failed: ${e.message}")
        reset()
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and with it the body, on every return path, including the early
        // ones.
        response.use { resp ->
            if (!resp.isSuccessful) {
                MNetLogger.e("AdChoicesIconCache", "Icon HTTP ${resp.code}")
                reset()
                return
            }

            val bytes = resp.body?.bytes()
            // A missing body and bytes that decodeByteArray cannot decode both give null, so both
            // reach the decode-failure branch.
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

            if (bitmap == null) {
                MNetLogger.e("AdChoicesIconCache", "Icon decode failed")
                reset()
                return
            }

            // cache + notify waiters
            synchronized(AdChoicesIconCache) {
                AdChoicesIconCache.lastBitmap = bitmap
                AdChoicesIconCache.loading = false

                // snapshot + clear
                val snapshot = AdChoicesIconCache.pendingListeners.toList()
                AdChoicesIconCache.pendingListeners.clear()
                snapshot.forEach { listener ->
                    listener.invoke(bitmap)
                }
            }

            MNetLogger.d("AdChoicesIconCache", "Icon cached (${bitmap.width}x${bitmap.height})")
        }
    }

    // keeps lastBitmap as-is (may be null)
    private fun reset() {
        synchronized(AdChoicesIconCache) {
            AdChoicesIconCache.loading = false
            AdChoicesIconCache.pendingListeners.clear()
        }
    }
}
