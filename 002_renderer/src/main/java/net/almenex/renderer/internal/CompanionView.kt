/*
 * Shows a companion ad on a black FrameLayout and picks how to render it from the content type.
 * HTML markup and iframe URLs go into a WebView without scrollbars, and image static resources
 * load through CompanionImageViewLoader in the given scope. Other static types are only logged.
 * fireClickTracking sends the companion's click URLs through the TrackingSender.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.webkit.WebSettings
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

internal class CompanionView(
    context: Context,
    val companion: CompanionAd,
    scope: CoroutineScope,
    val tracker: TrackingSender,
    val callback: (String) -> Unit
) : FrameLayout(context) {

    var webView: NonScrollingWebView? = null

    var creativeViewFired: Boolean = false

    init {
        setBackgroundColor(Color.BLACK)
        // Only the two WebView branches set webView, so a static resource leaves it null.
        when (val content = companion.content) {
            is ContentSourceA -> {
                val wv = createWebView().also { webView = it }
                addView(wv)
                // A null base URL is passed, so the markup loads as UTF-8 HTML with no origin of
                // its own.
                wv.loadDataWithBaseURL(null, content.model.value, "text/html", "UTF-8", null)
            }
            is ContentSourceB -> {
                val wv = createWebView().also { webView = it }
                addView(wv)
                wv.loadUrl(content.model.value)
            }
            is ContentSourceC -> {
                if (content.model.value == ResourceType.Image) {
                    MNetLogger.i("CompanionView", "Loading companion image: ${content.model.key}")
                    val imageUrl = content.model.key
                    // The image load is launched but not awaited, so init returns before the image
                    // appears, and cancelling the scope abandons the load.
                    scope.launch {
                        CompanionImageViewLoader(this@CompanionView, imageUrl).load()
                    }
                } else {
                    MNetLogger.d("CompanionView", "Unsupported static type: ${content.model.value}")
                }
            }
        }
    }

    /**
     * Builds a full-size, centered, transparent WebView with JavaScript and DOM storage on, media
     * playback allowed without a user gesture, and zoom and file or content access off. The caller
     * must add it to the layout.
     */
    fun createWebView(): NonScrollingWebView {
        val wv = NonScrollingWebView(context)
        wv.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER }
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.isHorizontalScrollBarEnabled = false
        wv.isVerticalScrollBarEnabled = false

        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            setGeolocationEnabled(false)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        wv.webViewClient = CompanionWebViewClient(this)
        return wv
    }


    /**
     * Does nothing when there are no click-tracking URLs; otherwise the whole list goes to the
     * tracker in one call.
     */
    fun fireClickTracking() {
        if (companion.clickTrackingUrls.isNotEmpty()) {
            DefaultsHelper.invokeWithDefaults(tracker, companion.clickTrackingUrls, null, 14)
            MNetLogger.d("CompanionView", "Fired click tracking (${companion.clickTrackingUrls.size} URLs)")
        }
    }

    companion object {
        var instanceCount: Int = 0
    }
}
