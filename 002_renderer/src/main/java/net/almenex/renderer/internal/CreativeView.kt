/*
 * Hosts one WebView in a full-screen black frame and renders an HTML template into it.
 * Construction configures the WebView, hands URL handling to UrlOverrideClient with this view,
 * substitutes the template's macros and loads the result; destroyWebView releases the WebView when
 * the view is finished.
 */
package net.almenex.renderer.internal

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/**
 * Host view for a WebView that renders an HTML template.
 */
class CreativeView(
    activity: ComponentActivity,
    template: EndCardContent,
    val callback: (String) -> Unit
) : FrameLayout(activity) {

    /**
     * Null after destroyWebView, so repeat teardown calls do nothing.
     */
    private var webView: NonScrollingWebView? = null

    init {
        setBackgroundColor(Color.BLACK)
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val wv = NonScrollingWebView(context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.TRANSPARENT)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            // Scripts, DOM storage and autoplay without a tap are enabled for the template; file,
            // content, geolocation and zoom access are off.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            webViewClient = UrlOverrideClient(this@CreativeView)
        }

        webView = wv
        addView(wv)

        // Substitute template macros
        var templateBody = template.template
        // Case-sensitive plain-text replacement in map order: macros {"%%TITLE%%" to "Sale"} turn
        // "<h1>%%TITLE%%</h1>" into "<h1>Sale</h1>".
        for ((k, v) in template.macros) {
            templateBody = templateBody.replace(k, v, ignoreCase = false)
        }
        wv.loadDataWithBaseURL(null, templateBody, "text/html", "UTF-8", null)
    }

    /**
     * Tears down the WebView: removes it from the view hierarchy and destroys
     * it to release native resources.
     */
    fun destroyWebView() {
        webView?.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }
        webView = null
    }
}
