/*
 * Runs the MRAID setup steps once the creative's HTML has loaded, in a fixed order: the measurer
 * learns the ad is loaded, then capabilities (with orientation and location), placement,
 * viewability (with the rects, then following their changes), screen size, volume and meta tags are
 * pushed to the page through the given steps. This is the MRAID ready path that MraidAdRenderer runs. The state becomes Default, the ready event
 * fires, the WebView is shown and onReady runs last.
 */
package net.almenex.renderer.internal

import android.view.View
import net.almenex.renderer.logging.MNetLogger

internal class MraidInitializeHelper(
    measurer: HtmlAdMeasurer,
    bridge: MraidBridge,
    onVolume: () -> Unit,
    onScreenSize: () -> Unit,
    onPlacement: () -> Unit,
    onViewability: () -> Unit,
    onSupport: () -> Unit,
    onMeta: () -> Unit,
    onReady: () -> Unit,
) {
    init {
        measurer.onAdLoaded(bridge.webView)
        onSupport()
        onPlacement()
        onViewability()
        onScreenSize()
        onVolume()
        onMeta()
        // The page sees every value above before its ready handler runs.
        bridge.setState(MraidState.Default)
        bridge.evaluateJs("mraidbridge.notifyReadyEvent()")
        MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2102&name=mraid_ready")
        bridge.webView.visibility = View.VISIBLE
        onReady()
        MNetLogger.i("MraidAdRenderer", "MRAID 3.0 ready")
    }

    companion object {
        /**
         * Adds a non-scalable device-width viewport meta tag to the page when it has none.
         */
        fun injectMetaTags(bridge: MraidBridge) {
            bridge.evaluateJs(
                "(function(){if(!document.querySelector('meta[name=viewport]')){" +
                    "var m=document.createElement('meta');m.name='viewport';" +
                    "m.content='width=device-width, initial-scale=1.0, user-scalable=no';" +
                    "document.head.appendChild(m);}})()"
            )
        }
    }
}
