/*
 * Shows one companion ad creative inside an opaque black frame, choosing how by the resource kind.
 * Static image resources load asynchronously on the supplied scope through
 * LoadCompanionImageLambda, and other static types are only logged. HTML markup and iframe URLs
 * each get a new CompanionWebView from createWebView. That web view is stored in webView, added as
 * a child and then loaded.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.webkit.WebSettings
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

class CompanionAdView(context: Context, val companionAd: CompanionAd, scope: CoroutineScope, val vastTracker: HttpClientHolder, val onClickThrough: (String) -> Unit) : FrameLayout(context) {
    var hasLoaded = false
    /**
     * Assigned only in the HTML and iframe branches, so it stays null for static resources.
     */
    var webView: CompanionWebView? = null

    init {
        // 0xFF000000 is a Long literal because it is outside Int range, so toInt() gives the ARGB
        // int for opaque black.
        this@CompanionAdView.setBackgroundColor(0xFF000000.toInt())
        val r = this.companionAd.resource
        when (r) {
            is StaticAdResource -> {
                val res = (r.resource)
                when (res.creativeType) {
                    StaticResourceType.Image -> {
                        val imageUrl = res.url
                        MNetLogger.i("CompanionView", "Loading companion image: ${imageUrl}")
                        // The load runs as a coroutine, so the constructor returns before the
                        // image arrives.
                        scope.launch {
                            LoadCompanionImageLambda(this@CompanionAdView, imageUrl).invoke()
                        }
                    }
                    else -> MNetLogger.d("CompanionView", "Unsupported static type: ${res.creativeType}")
                }
            }
            is HtmlAdResource -> {
                val html = (r.resource).value
                val webView = this.createWebView()
                this.webView = webView
                this@CompanionAdView.addView(webView)
                // With a null base URL, relative links in the markup have no host to resolve
                // against.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
            is IFrameAdResource -> {
                val i = this.createWebView()
                val url = (r.resource).value
                this.webView = i
                this@CompanionAdView.addView(i)
                i.loadUrl(url)
            }
        }
    }

    private fun createWebView(): CompanionWebView {
        val wv = CompanionWebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }

            // The web view is transparent so the frame's black background shows around the page.
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets creative media start without a user tap.
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            webViewClient = CompanionWebViewClient(this@CompanionAdView)
        }
        return wv
    }

}
