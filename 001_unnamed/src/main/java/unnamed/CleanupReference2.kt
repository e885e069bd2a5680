/*
 * Tears down a DebuggableWebView: runs and clears its pre-destroy hook, stops loading, disables
 * JavaScript, detaches it from its parent, blanks it and destroys it.
 */
package unnamed

import android.view.ViewGroup
import android.webkit.WebViewClient

internal class CleanupReference2(private val receiver: DebuggableWebView) : () -> Unit {
    override fun invoke() {
        // A throwing hook is swallowed so teardown still completes.
        try { receiver.onBeforeDestroy?.invoke() } catch (_: Throwable) {}
        receiver.onBeforeDestroy = null
        receiver.stopLoading()
        receiver.settings.javaScriptEnabled = false
        (receiver.parent as? ViewGroup)?.removeView(receiver)
        receiver.loadUrl("about:blank")
        receiver.removeAllViews()
        receiver.webViewClient = WebViewClient()
        receiver.webChromeClient = null
        receiver.destroy()
    }
}
