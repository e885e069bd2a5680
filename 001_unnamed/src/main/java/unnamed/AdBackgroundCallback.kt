/*
 * Loads a call-to-action background image over OkHttp and applies it to a view. A transport error,
 * a non-success HTTP code, or bytes that cannot be decoded each log and hand the view reference
 * and URL to postBackgroundColor on the fallback. A decoded bitmap is set as the view's background
 * on the fallback's main handler. The view is reached only through a WeakReference, so a view that
 * is gone by then is silently skipped.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import net.almenex.renderer.logging.MNetLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.ref.WeakReference

internal class AdBackgroundCallback(
		private val viewRef: WeakReference<View>,
		private val fallback: AdOverlayView,
		private val imageUrl: String
) : Callback {

	override fun onFailure(
			call: Call,
			e: IOException
	) {
		MNetLogger.e("AdOverlayLayout", "CTA background image load failed: ${e.message}")
		fallback.postBackgroundColor(viewRef, imageUrl)
	}

	override fun onResponse(
			call: Call,
			response: Response
	) {
		// The use block closes the response on every path, including the early returns.
		response.use { res ->
			if (!res.isSuccessful) {
				MNetLogger.e("AdOverlayLayout", "CTA background image HTTP ${res.code}")
				fallback.postBackgroundColor(viewRef, imageUrl)
				return
			}

			val bytes = res.body?.bytes()
			// A missing body and bytes that BitmapFactory cannot decode both leave bitmap null and
			// take the same fallback path.
			val bitmap: Bitmap? = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
			if (bitmap == null) {
				MNetLogger.e("AdOverlayLayout", "CTA background image decode failed")
				fallback.postBackgroundColor(viewRef, imageUrl)
				return
			}

			val targetRef = viewRef
			fallback.mainHandler.post {
				val v = targetRef.get()
				if (v == null) {
					return@post
				}
				v.background = BitmapDrawable(v.resources, bitmap)
				MNetLogger.d("AdOverlayLayout", "CTA background image applied (${bitmap.width}x${bitmap.height})")
			}
		}
	}
}
