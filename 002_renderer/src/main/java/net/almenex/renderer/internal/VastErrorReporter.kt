/*
 * Turns a player failure into a VAST error report by logging it, notifying the player, sending the
 * slot's error URLs and finally failing the ad through the callbacks.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Reports player-level VAST errors: notifies the player, reports the VAST error code via
 * [TrackingSender], and calls [MNetAdCallbacks.onAdFailed].
 *
 * A null [error] is treated as a no-op so callers can pass the raw player error directly.
 */
internal class VastErrorReporter(
    private val player: VastAdRenderer,
    private val tracker: TrackingSender,
    private val adSlot: WrappedOutcome,
    private val callbacks: MNetAdCallbacks,
) {
    fun report(error: PlayerError?) {
        if (error == null) return
        // Only an undefined player error maps to the UNDEFINED VAST code, and every other error is
        // reported as PLAYBACK_ERROR.
        val vastErrorCode = if (error.isUndefined) CacheError.UNDEFINED else CacheError.PLAYBACK_ERROR
        MNetLogger.e("VastAdRenderer", "▶ error — player failed: ${error.message} (VAST error ${vastErrorCode.code})")
        player.trackEvent(-1)
        tracker.sendTrackingUrls(adSlot.errorUrls, vastErrorCode, null, null)
        callbacks.onAdFailed(
            MNetAdError(MNetAdError.Code.VAST_PLAYBACK_ERROR, "VAST: video playback error — ${error.message}"),
        )
    }
}
