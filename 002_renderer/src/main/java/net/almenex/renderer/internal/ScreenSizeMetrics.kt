/*
 * Pushes the device screen size, in dp, to the page as both its screen size and its max size.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.webkit.WebView

internal object ScreenSizeMetrics {
    fun update(context: Context, webView: WebView) {
        val metrics = context.resources.displayMetrics
        val widthDp = (metrics.widthPixels / metrics.density + 0.5f).toInt()
        val heightDp = (metrics.heightPixels / metrics.density + 0.5f).toInt()
        webView.evaluateJavascript(
            "mraidbridge.setScreenSize($widthDp,$heightDp);mraidbridge.setMaxSize($widthDp,$heightDp)",
            null
        )
    }
}
