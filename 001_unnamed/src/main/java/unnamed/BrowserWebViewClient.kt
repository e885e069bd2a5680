package unnamed

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.logging.MNetLogger

/**
 * `WebViewClient` used inside [MNetBrowserActivity] to drive the loading
 * progress bar, schedule JS injection on `onPageFinished`, and route
 * non-http(s) URL schemes to the appropriate external app.
 */
internal class BrowserWebViewClient(
    private val progressBar: ProgressBar,
    private val activity: MNetBrowserActivity,
    private val url: String,
    private val webView: WebView,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (scheme == "http" || scheme == "https") {
            // Reset the injection flag for each new page load
            activity.jsInjected = false
            activity.injectRunnable?.let { webView.handler.removeCallbacks(it) }
            // False lets the WebView load http(s) itself.
            return false
        }
        // Handle non-HTTP URLs (e.g., market://, tel:, deep links)
        try {
            val intent = Intent(Intent.ACTION_VIEW, request.url)
            activity.startActivity(intent)
        } catch (e: Exception) {
            MNetLogger.e("MNetBrowserActivity", "Cannot handle URL: ${request.url}")
        }
        // True for every other scheme, even when no app handled the Intent, so the WebView never
        // tries to load it.
        return true
    }

    override fun onPageFinished(view: WebView, finishedUrl: String?) {
        progressBar.visibility = View.GONE

        // Injection uses the URL given at construction, not finishedUrl.
        activity.scheduleInjection(view, url)
    }
}
