/*
 * Routes renderer callbacks for one banner to the listener currently set on MNetBannerView,
 * stamping analytics events with this banner's adId and requestId. Lifecycle callbacks call the
 * matching listener method. Creative and video milestones become MNetAdEvent objects with a fixed
 * type string, and a failure produces both.
 */
package net.almenex.renderer.standalone

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent

internal class BannerAdCallbacks(
    private val bannerView: MNetBannerView,
    private val adId: String,
    private val requestId: String
) : MNetAdCallbacks {

    /**
     * Builds the event from this instance's ids plus the optional fields; the listener is read on
     * every call, so events are dropped while it is null.
     */
    private fun dispatchEvent(
        eventType: String,
        duration: Long? = null,
        errorCode: String? = null,
        errorMessage: String? = null
    ) {
        bannerView.listener?.onAdEvent(
            MNetAdEvent(
                eventType = eventType,
                format = adId,
                adUnitCode = requestId,
                duration = duration,
                reason = errorCode,
                message = errorMessage
            )
        )
    }

    // ── Listener callbacks ──────────────────────────────────────────────────
    override fun onAdLoaded() {
        bannerView.listener?.onAdLoaded()
    }

    override fun onAdDisplayed() {
        bannerView.listener?.onAdDisplayed()
    }

    /**
     * A failure reaches the listener twice: first as onAdFailed, then as an adError event carrying
     * the error code's enum name and its message.
     */
    override fun onAdFailed(error: MNetAdError) {
        bannerView.listener?.onAdFailed(error)
        dispatchEvent("adError", errorCode = error.code.name, errorMessage = error.message)
    }

    override fun onAdClicked() {
        bannerView.listener?.onAdClicked()
    }

    override fun onAdClosed() {
        bannerView.listener?.onAdClosed()
    }

    /**
     * Only the render duration travels with this event; the error fields stay null.
     */
    override fun onAdRendered(duration: Long) {
        dispatchEvent("adRendered", duration = duration)
    }

    override fun onVideoPlay() {
        dispatchEvent("play")
    }

    override fun onVideoPause() {
        dispatchEvent("pause")
    }

    override fun onVideoComplete() {
        dispatchEvent("adcomplete")
    }

    override fun onVideoFirstQuartile() {
        dispatchEvent("adfirstquartile")
    }

    override fun onVideoMidpoint() {
        dispatchEvent("admidpoint")
    }

    override fun onVideoThirdQuartile() {
        dispatchEvent("adthirdquartile")
    }

    /**
     * copy keeps the event's type and payload but replaces both ids, so events from the renderer
     * are attributed to this banner whatever ids they carried.
     */
    override fun onAdEvent(event: MNetAdEvent) {
        // Override adId and requestId with this banner's context
        bannerView.listener?.onAdEvent(
            event.copy(
                format = adId,
                adUnitCode = requestId
            )
        )
    }
}
