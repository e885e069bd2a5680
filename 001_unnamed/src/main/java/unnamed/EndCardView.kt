/*
 * Full-screen black container that hosts a WebView and renders end-card HTML into it as soon as it
 * is constructed. The HTML comes from the markup's own template. For default markup it comes from
 * a bundled asset, or from an empty page if reading that asset fails. Each config entry's key is
 * then replaced by its value before the page loads. Page navigation goes through
 * EndCardWebViewClient, which is given this view.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebSettings
import android.widget.FrameLayout
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitialActivity

@SuppressLint("ViewConstructor")
internal class EndCardView(
    activity: MNetInterstitialActivity,
    val content: AdMarkupBase,
    val onLinkClick: (String) -> Unit,
) : FrameLayout(activity) {
    var webView: StaticWebView

    init {
        setBackgroundColor(Color.BLACK)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )

        webView = StaticWebView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.TRANSPARENT)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // File and content-URI access are turned off, while JavaScript and DOM storage
                // stay on for the page's scripts.
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // Compatibility mode lets some insecure subresources load on secure pages,
                // following WebView's mixed-content rules.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            webViewClient = EndCardWebViewClient(this@EndCardView)
        }
        addView(webView)

        val sourceTemplate = when (content) {
            is AdMarkup -> content.template
            is DefaultAdMarkup -> loadDefaultTemplate() ?: DEFAULT_TEMPLATE_FALLBACK
        }
        // Replacements run in the map's iteration order, on the text built so far, and replace
        // every occurrence. So a value that contains a later key is replaced as well. For example,
        // template "A{x}" with {x}→"{y}" and then {y}→"1" yields "A1".
        val html = content.config.entries.fold(sourceTemplate) { acc, (key, value) ->
            acc.replace(key, value)
        }
        // With a null base URL, relative links in the HTML have no base to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * Any exception from opening or reading the asset is logged and turned into null.
     */
    private fun loadDefaultTemplate(): String? = try {
        context.assets.open("endcard/fake-default.html")
            .bufferedReader()
            .use { it.readText() }
    } catch (e: Exception) {
        MNetLogger.e(TAG, "Failed to read bundled default template: ${e.message}")
        null
    }

    private companion object {
        const val TAG = "EndCardView"

        const val DEFAULT_TEMPLATE_FALLBACK = "<html><body></body></html>"
    }
}
