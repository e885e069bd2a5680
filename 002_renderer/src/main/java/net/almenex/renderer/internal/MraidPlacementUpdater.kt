/*
 * Tells the page its placement type, interstitial for full-screen placements and inline
 * otherwise, and its default position: the origin and the WebView's laid-out size in dp.
 */
package net.almenex.renderer.internal

import android.content.Context
import org.json.JSONObject

internal object MraidPlacementUpdater {
    fun updateDefaultSize(
        context: Context,
        bridge: MraidBridge,
        controls: Map<String, Any>,
        isFullscreen: Boolean,
    ) {
        val placement = if (isFullscreen) PlacementType.Interstitial else PlacementType.Inline
        bridge.evaluateJs("mraidbridge.setPlacementType(${JSONObject.quote(placement.value)})")
        val density = context.resources.displayMetrics.density
        val params = bridge.webView.layoutParams
        if (params != null && params.width > 0 && params.height > 0) {
            val widthDp = (params.width / density + 0.5f).toInt()
            val heightDp = (params.height / density + 0.5f).toInt()
            bridge.evaluateJs("mraidbridge.setDefaultPosition(0,0,$widthDp,$heightDp)")
        }
    }
}
