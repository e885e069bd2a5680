/*
 * Fetches a companion image on the IO dispatcher, then, back on the caller's dispatcher, adds a
 * centred full-size ImageView to the companion view. Views are created and attached after
 * withContext returns, so load must run in a coroutine on the main thread. Each call adds another
 * ImageView. When the companion has a click-through URL, the image becomes a click target that
 * fires click tracking and then passes the URL to the view's callback.
 */
package net.almenex.renderer.internal

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almenex.renderer.logging.MNetLogger

/**
 * Loads the companion image off the main thread and shows it inside [view].
 * The image becomes clickable when the companion has a click-through URL.
 */
internal class CompanionImageViewLoader(
    private val view: CompanionView,
    private val companionUrl: String,
) {
    suspend fun load() {
        val bitmap = withContext(Dispatchers.IO) { CompanionImageLoader(companionUrl).load() }

        if (bitmap != null) {
            MNetLogger.i(
                "CompanionView",
                "Companion image loaded: ${bitmap.width}x${bitmap.height}",
            )
            val imageView = ImageView(view.context)
            imageView.setImageBitmap(bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ).apply { gravity = Gravity.CENTER }
            view.addView(imageView)

            // Make the image clickable when a click-through URL is present
            val clickUrl = view.companion.clickThroughUrl
            if (clickUrl != null) {
                imageView.isClickable = true
                imageView.setOnClickListener {
                    onCompanionClick(clickUrl, view, it)
                }
            }
        } else {
            // A null bitmap is only logged, so the view is left without an image or click handler.
            MNetLogger.e("CompanionView", "Companion image bitmap is null — decode failed")
        }
    }

    companion object {
        private fun onCompanionClick(
            url: String,
            circuitBreaker: CompanionView,
            view: View,
        ) {
            MNetLogger.i("CompanionView", "Companion clicked: $url")
            circuitBreaker.fireClickTracking()
            circuitBreaker.callback(url)
        }
    }
}
