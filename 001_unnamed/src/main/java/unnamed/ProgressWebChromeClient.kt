/*
 * Mirrors WebView page-load progress in a ProgressBar and forwards JavaScript console messages to
 * MNetLogger.
 */
package unnamed

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import net.almenex.renderer.logging.MNetLogger

internal class ProgressWebChromeClient(private val progressBar: ProgressBar) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The bar shows while loading and hides at 100; for example, 42 shows it at 42.
        progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        progressBar.progress = newProgress
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        MNetLogger.d("MNetBrowserActivity", "[JS] " + consoleMessage.message())
        // Returning true marks the message as handled.
        return true
    }
}
