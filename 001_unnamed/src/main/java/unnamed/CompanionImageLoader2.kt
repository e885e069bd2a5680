/*
 * Shows a companion ad image in a CompanionAdView. The bitmap is loaded on the IO dispatcher and
 * placed in a centred ImageView that fills the view. The image is made clickable only when a
 * click-through URL exists, and a click fires the click tracking URLs before onClickThrough runs.
 */
package unnamed

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almenex.renderer.logging.MNetLogger

/**
 * Fires the click tracking URLs only when the list is not empty, then always passes the URL to
 * onClickThrough.
 */
private fun CompanionAdView.onCompanionClick(ctaUrl: String, view: View) {
    MNetLogger.i("CompanionView", "Companion clicked: $ctaUrl")

    // Fire click tracking URLs (CompanionClickTracking)
    if (companionAd.clickTrackingUrls.isNotEmpty()) {
        DispatchHelper.dispatch(vastTracker, companionAd.clickTrackingUrls)
        MNetLogger.d("CompanionView", "Fired click tracking (${companionAd.clickTrackingUrls.size} URLs)")
    }

    onClickThrough(ctaUrl)
}

/**
 * Load and display companion image from URL using raw Android APIs.
 */
internal suspend fun CompanionAdView.loadCompanionImage(imageUrl: String) {
    // Only the load leaves the caller's context, and the view work below resumes on it, so call
    // this where views may be touched.
    val bitmap = withContext(Dispatchers.IO) {
        CompanionImageLoader(imageUrl).load()
    }

    if (bitmap != null) {
        MNetLogger.i("CompanionView", "Companion image loaded: ${bitmap.width}x${bitmap.height}")

        val imageView = ImageView(context).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        }

        addView(imageView)

        // Set up click listener for clickthrough using raw Android View API
        val clickThroughUrl = companionAd.clickThroughUrl
        // Without a click-through URL the image is still shown but cannot be clicked.
        if (clickThroughUrl != null) {
            imageView.isClickable = true
            imageView.setOnClickListener { v ->
                onCompanionClick(clickThroughUrl, v)
            }
        }
    } else {
        MNetLogger.e("CompanionView", "Companion image bitmap is null — decode failed")
    }
}
