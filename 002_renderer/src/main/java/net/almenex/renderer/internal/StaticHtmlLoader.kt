/*
 * Loads caller-supplied HTML into an ad WebView and turns the outcome into ad callbacks. load
 * installs a new StaticAdWebViewClient holding a fresh CompletableDeferred, wraps the markup in a
 * zero-margin viewport page, then suspends on that deferred under the timeout. A LOADED result
 * drives measurement, display and render callbacks and a one-time render duration, while a TIMED_OUT
 * result hides the WebView and reports a render timeout.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.CompletableDeferred
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Wires a fresh [StaticAdWebViewClient] for a single HTML load cycle, submits the HTML content,
 * and suspends until the WebView signals a result or the [timeoutMillis] deadline passes.
 *
 * On [LoadResult.LOADED], fires [CallbackForwarder.onAdDisplayed] and
 * [CallbackForwarder.onAdRendered] and records the render duration in [renderTimer].
 * On timeout, stops and hides the WebView and reports [MNetAdError.Code.RENDER_TIMEOUT].
 */
internal class StaticHtmlLoader(
    private val owner: StaticAdRenderer,
    private val webView: DebuggableWebView,
    private val html: String,
    private val timeoutMillis: Long,
    private val context: Context,
    private val listener: BrowserConfig,
    private val callbacks: CallbackForwarder,
    private val viewTracker: HtmlAdMeasurer,
    private val renderTimer: CallbackHolder,
) {
    suspend fun load() {
        // Created on each call and handed only to this load's client, so only that client can
        // complete it.
        val result = CompletableDeferred<LoadResult>()
        webView.webViewClient = StaticAdWebViewClient(callbacks, context, listener, result)
        // The base and history URLs are null, and the wrapper removes body margins and scrolling
        // so the ad fills the view at device width.
        webView.loadDataWithBaseURL(
            null,
            "<html><head>\n            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n            <style>body { margin:0; padding:0; overflow:hidden; }</style>\n        </head><body>" + html + "</body></html>",
            "text/html",
            "UTF-8",
            null,
        )

        when (TimeoutHelper.runWithTimeout(timeoutMillis) { result.await() }) {
            LoadResult.LOADED -> {
                viewTracker.onAdLoaded(webView)
                callbacks.onAdDisplayed()
                callbacks.onAdRendered()
                with(renderTimer) {
                    // An endTime that is already set is kept, and a non-null pausedTime means the
                    // duration was already reported, so it is sent once. For example, a start of
                    // 1000 and an end of 1450 give 450, and an end before the start is clamped to
                    // 0.
                    if (endTime == null) endTime = SystemClock.elapsedRealtime()
                    val start = startTime
                    if (pausedTime == null && start != null) {
                        endTime?.let { end ->
                            val elapsed = (end - start).coerceAtLeast(0L)
                            pausedTime = elapsed
                            listener(elapsed)
                        }
                    }
                }
            }
            LoadResult.FAILED -> Unit
            LoadResult.TIMED_OUT -> {
                val message = "Static HTML load timed out after ${timeoutMillis}ms"
                MNetLogger.e("StaticAdRenderer", message)
                webView.stopLoading()
                webView.visibility = View.GONE
                callbacks.onAdFailed(MNetAdError(MNetAdError.Code.RENDER_TIMEOUT, message))
            }
        }
    }
}
