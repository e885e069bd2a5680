package net.almenex.renderer.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads HTML into the bridge's WebView on the main thread, which WebView calls require.
 */
internal suspend fun MraidBridge.loadHtmlOnMain(html: String) {
    val wv = webView
    withContext(Dispatchers.Main) {
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
