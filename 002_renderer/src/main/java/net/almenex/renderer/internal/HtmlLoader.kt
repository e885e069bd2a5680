/*
 * Wraps creative markup in a full HTML page and loads it into an AdWebView. The page sets a
 * window.MRAID_ENV object, a non-scalable device-width viewport and a margin-free body with no
 * scrolling. After loading starts, the loader suspends until the web client reports the page
 * finished or failed, and returns true only for a finished page with no error.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import net.almenex.renderer.logging.MNetLogger

internal object HtmlLoader {

    suspend fun load(
        webView: AdWebView,
        html: String
    ): Boolean {
        // Errors while building or loading the page are logged and sent to the fallback handler,
        // and return false without waiting for any page state.
        try {
            val fullHtml = buildString {
                append("<html><head>")

                append(
                    """
            <script>
                window.MRAID_ENV = {
                    version: '3.0',
                    sdk: 'MediaNetRenderer',
                    sdkVersion: '1.0.0',
                    appId: '${webView.context.packageName}',
                    ifa: '',
                    limitAdTracking: false,
                    coppa: false
                };
            </script>
            """.trimIndent()
                )

                append(
                    "\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n    <style>body { margin:0; padding:0; overflow:hidden; }</style>\n</head><body>"
                )

                append(html)
                append("</body></html>")
            }
            // Relative references in the creative resolve against this https base; no history URL
            // is kept.
            webView.loadDataWithBaseURL(
                "https://appassets.androidplatform.net",
                fullHtml,
                "text/html",
                "UTF-8",
                null
            )
        } catch (e: Exception) {
            MNetLogger.e("MraidWebView", "Failed to load HTML: ${e.message}")
            runCatching {
                CoroutineHandlers.fallbackHandler?.invoke(e, "MraidWebView.loadHtml")
            }
            return false
        }
        val mgr = webView.webClient

        // combine emits only after both flows have a value, and first() returns the first pair
        // where the page has finished or failed. If both are true at once, the result is false.
        val (pageLoaded, error) = combine(
            mgr.pageFinishedState,
            mgr.errorState
        ) { finished, error -> finished to error }
            .first { (finished, error) -> finished || error }
        return pageLoaded && !error
    }
}
