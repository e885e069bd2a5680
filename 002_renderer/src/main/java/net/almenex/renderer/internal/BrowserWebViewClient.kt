/*
 * Handles page events for the in-app browser. When a page finishes loading, it hides the progress
 * bar and schedules script injection. On navigation, it keeps http and https inside the WebView
 * and hands other schemes to the system through an ACTION_VIEW intent.
 */
package net.almenex.renderer.internal

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.logging.MNetLogger

/**
 * WebViewClient for [MNetBrowserActivity].
 */
class BrowserWebViewClient(
    private val progressBar: ProgressBar,
    private val activity: MNetBrowserActivity,
    private val url: String?,
    private val webView: WebView
) : WebViewClient() {

    override fun onPageFinished(view: WebView, pageUrl: String) {
        progressBar.visibility = View.GONE
        activity.scheduleJsInjection(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (scheme == "http" || scheme == "https") {
            // Clears the injection flag and removes any pending injection callback, so the next
            // page starts injection from scratch.
            activity.jsInjected = false
            activity.injectTimer?.let { webView.handler.removeCallbacks(it) }
            return false
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: Exception) {
            MNetLogger.e("MNetBrowserActivity", "Cannot handle URL: ${request.url}")
        }
        return true
    }
}
