/*
 * Sends the WebView's position on screen, in dp, to the page as its current position once the ad
 * is ready, before any layout change has reported one.
 */
package net.almenex.renderer.internal

import android.content.Context

internal object ViewabilityHandler {
    fun checkInitialViewportPosition(bridge: MraidBridge, context: Context) {
        val density = context.resources.displayMetrics.density
        val location = IntArray(2)
        val webView = bridge.webView
        webView.getLocationOnScreen(location)
        val x = (location[0] / density + 0.5f).toInt()
        val y = (location[1] / density + 0.5f).toInt()
        val width = (webView.width / density + 0.5f).toInt()
        val height = (webView.height / density + 0.5f).toInt()
        bridge.evaluateJs("mraidbridge.setCurrentPosition($x,$y,$width,$height)")
    }
}
