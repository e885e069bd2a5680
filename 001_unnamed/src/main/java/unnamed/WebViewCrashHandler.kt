/*
 * Forwards a crash state change to the listener as a WEBVIEW_ERROR failure, logging it first; a
 * false state is ignored.
 */
package unnamed

import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Reports a WebView crash to [listener] as a [MNetAdError].
 */
internal class WebViewCrashHandler(private val listener: TrackingAdCallbacks) {
    fun onCrashStateChanged(crashed: Boolean) {
        if (crashed) {
            MNetLogger.e("MraidAdRenderer", "WebView unrecoverable error")
            listener.onAdFailed(MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, "WebView crashed"))
        }
    }
}
