/*
 * Passes a viewability change to the page's mraidbridge through evaluateJs, then logs a telemetry
 * line carrying the same flag.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger

internal fun handleViewableChange(
    mediaCacheManager: MraidBridge,
    isViewable: Boolean
) {
    mediaCacheManager.evaluateJs("mraidbridge.setIsViewable($isViewable)")
    MNetLogger.i(
        "TELEMETRY",
        "evtid=renvidevents&evttyp=2104&name=mraid_viewablechange_event&" +
            "viewable=$isViewable"
    )
}
