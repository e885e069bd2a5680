/*
 * Links a static ad shown in a WebView to the ad callbacks. Each navigation the page starts counts
 * as a click. Load completion starts view tracking and reports display. A failed load of the main
 * document reports failure.
 */
package unnamed

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

class StaticAdWebViewClient(
    private val adListener: AdCallbackHolder,
    private val context: Context,
    private val clickTrackers: ClickTrackerList,
    private val webViewTracker: WebViewTracker
) : WebViewClient() {

    companion object { private const val TAG = "StaticAdRenderer" }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        MNetLogger.i(TAG, "Ad clicked: $url")
        adListener.onAdClicked()
        ClickHandler.handleClick(clickTrackers, context, url)
        // Returning true stops the WebView from loading the URL itself, so the click handler deals
        // with it instead.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        webViewTracker.onPageLoaded(view)
        adListener.onAdDisplayed()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors from subresources such as images are ignored, so only a failed main document
        // fails the ad.
        if (request.isForMainFrame) {
            MNetLogger.e(TAG, "WebView error: ${error.description} (${error.errorCode})")
            adListener.onAdFailed(
                MNetAdError(
                    MNetAdError.Code.WEBVIEW_ERROR,
                    "WebView error: ${error.description} (${error.errorCode})"
                )
            )
        }
    }
}
