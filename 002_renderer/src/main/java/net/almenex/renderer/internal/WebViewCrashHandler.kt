/*
 * Turns a WebView crash flag into a WEBVIEW_ERROR ad failure sent to the listener, and does
 * nothing for a false flag.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Reports an unrecoverable WebView error to [listener] as an ad failure.
 */
internal class WebViewCrashHandler(private val listener: CallbackForwarder) {
    suspend fun onWebViewCrashed(webViewCrashed: Boolean) {
        if (webViewCrashed) {
            MNetLogger.e("MraidAdRenderer", "WebView unrecoverable error")
            listener.onAdFailed(MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, "WebView crashed"))
        }
    }
}
