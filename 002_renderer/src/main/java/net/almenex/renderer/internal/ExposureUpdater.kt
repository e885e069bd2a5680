/*
 * Forwards a new set of rects to the MRAID bridge, then works out how much of the bridge's view is
 * on screen. It pushes that percentage, the view's global position and an empty occlusion list to
 * the web side as one JavaScript call, and logs a telemetry line.
 */
package net.almenex.renderer.internal

import android.graphics.Rect
import net.almenex.renderer.logging.MNetLogger

internal class ExposureUpdater(
    private val owner: MraidBridge,
    private val session: MraidAdRenderer,
) {
    // Updates screen rects and pushes exposure properties for the bridge's view.
    // Percent exposed: globalVisibleRect area vs total view area.
    fun update(data: RectHolder) {
        val rects = data.rects
        owner.updateRects(rects)
        val view = owner.webView
        val visibleRect = Rect()
        val percentExposed =
            if (view.isShown && view.getGlobalVisibleRect(visibleRect)) {
                val totalArea = view.height * view.width
                // For example, a 200×100 view with a 200×50 visible rect gives 10000 / 20000 =
                // 50%. The clamp holds the value within 0–100, and a zero-sized view reports 0.
                if (totalArea > 0) ((visibleRect.width() * visibleRect.height()).toFloat() / totalArea * 100f).coerceIn(0f, 100f) else 0f
            } else {
                0f
            }
        val currentAppPos = Rect()
        // Measured separately from the percentage, so the position string is built even when the
        // view is hidden.
        owner.webView.getGlobalVisibleRect(currentAppPos)
        val currentAppPosStr =
            "{x:${currentAppPos.left}," +
                "y:${currentAppPos.top}," +
                "width:${currentAppPos.width()}," +
                "height:${currentAppPos.height()}}"
        // Always sent as an empty JSON array.
        val occlusionStr = "[]"
        owner.evaluateJs(
            "mraidbridge.setExposureProperties(" +
                "$percentExposed,$currentAppPosStr,$occlusionStr)",
        )
        MNetLogger.i(
            "TELEMETRY",
            "evtid=renvidevents&evttyp=2103&name=mraid_exposurechange_event&exposed=$percentExposed",
        )
    }
}
