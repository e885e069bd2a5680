/*
 * Sends screen metrics to an MRAID creative, then sends exposure data. It computes the percentage
 * of the web view that is visible on screen, builds a rectangle object literal, and passes both to
 * mraidbridge.setExposureProperties through evaluateScript.
 */
package unnamed

import android.graphics.Rect

import net.almenex.renderer.logging.MNetLogger

class ExposureReporter(
    private val mraidController: MraidBridge,
    private val exposureHost: MraidAdRenderer,
) {
    /**
     * Report viewability/exposure state to the MRAID creative.
     */
    fun report(exposure: ViewabilityEvent) {
        mraidController.sendScreenMetrics(exposure.payload)

        // Exposure data
        val view = mraidController.webViewRef
        val visibleRect = Rect()
        // For example, a 200x100 view with a visible rect of 200x50 gives 10000 / 20000 * 100 =
        // 50.0; a hidden view, or one with zero area, gives 0.
        val exposed = if (view.isShown && view.getGlobalVisibleRect(visibleRect)) {
            val totalArea = view.width * view.height
            if (totalArea > 0) {
                val visibleArea = visibleRect.width() * visibleRect.height()
                (visibleArea.toFloat() / totalArea * 100f).coerceIn(0f, 100f)
            } else 0f
        } else 0f

        val visibleRect2 = Rect()
        // The return value is ignored, so the rectangle literal is sent even when nothing is
        // visible.
        view.getGlobalVisibleRect(visibleRect2)
        val visibleRectJson = "{x:${visibleRect2.left},y:${visibleRect2.top},width:${visibleRect2.width()},height:${visibleRect2.height()}}"
        mraidController.evaluateScript("mraidbridge.setExposureProperties($exposed,$visibleRectJson,[])")
        MNetLogger.i(TAG, "evtid=renvidevents&evttyp=2103&name=mraid_exposurechange_event&exposed=$exposed")
    }

    private companion object {
        const val TAG = "TELEMETRY"
    }
}
