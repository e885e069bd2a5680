/*
 * Builds an HTML document from an MRAID environment script, a viewport meta tag, a margin-reset
 * style and the creative markup. It loads that document into the WebView and suspends until the
 * WebView's load state reports success or failure. The result is true only for a page that loaded
 * without failing; a thrown exception while loading is logged, reported and returns false.
 */
package unnamed

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import net.almenex.renderer.logging.MNetLogger

class MraidHtmlLoader(
    private val webView: MraidWebView,
    private val markup: String
) {

    suspend fun loadHtml(): Boolean {
        try {
            val envScript = """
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

            // The environment script and head tags go before the markup, so window.MRAID_ENV
            // exists before any creative script runs.
            val document = envScript +
                "\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n    <style>body { margin:0; padding:0; overflow:hidden; }</style>\n" +
                markup
            webView.loadDataWithBaseURL("https://appassets.androidplatform.net", document, "text/html", "UTF-8", null)
        } catch (e: Exception) {
            MNetLogger.e("MraidWebView", "Failed to load HTML: ${e.message}")
            runCatching { CallbackHolder.reportCallback?.invoke(e, "MraidWebView.loadHtml") }
            return false
        }

        // loadDataWithBaseURL is async — wait until the page has either loaded or failed
        val loadState = webView.loadState
        // The two load-state flows are combined and the first pair with either flag set is taken,
        // so a page that both loaded and failed returns false.
        val (loaded, failed) = loadState.pageLoaded
            .combine(loadState.loadFailed) { pageLoaded, loadFailed -> pageLoaded to loadFailed }
            .first { (pageLoaded, loadFailed) -> pageLoaded || loadFailed }
        return loaded && !failed
    }
}
