/*
 * Turns a player failure into the VAST error flow: a null event is ignored; otherwise the
 * undefined or general player error code is chosen, the renderer gets event -1, the ad's error
 * tracking URLs are dispatched with that code, and callbacks receive a playback failure.
 */
package unnamed

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger

/**
 * Handles playback error events from the player.
 */
class VastPlaybackErrorHandler(
    private val renderer: VastAdRenderer,
    private val tracker: TrackingUrlDispatcher,
    private val ad: VastLinearAd,
    private val callbacks: MNetAdCallbacks
) {

    fun onPlaybackError(event: PlayerError?) {
        event ?: return

        val vastErrorCode = if (event.isUndefined) DispatchOptions.PLAYER_ERROR_UNDEFINED else DispatchOptions.PLAYER_ERROR
        MNetLogger.e("VastAdRenderer", "▶ error — player failed: ${event.message} (VAST error ${vastErrorCode.code})")
        renderer.reportEvent(-1)
        DispatchHelper.dispatch(tracker, ad.errorTracking, vastErrorCode)
        callbacks.onAdFailed(
            MNetAdError(MNetAdError.Code.VAST_PLAYBACK_ERROR, "VAST: video playback error — ${event.message}")
        )
    }
}
