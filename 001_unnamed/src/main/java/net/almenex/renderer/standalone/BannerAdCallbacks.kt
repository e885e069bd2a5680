package net.almenex.renderer.standalone

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent

/**
 * Per-ad [MNetAdCallbacks] for [MNetBannerView].
 *
 * Forwards render-engine callbacks to the view's listener and reports them as
 * [MNetAdEvent]s stamped with the ad type.
 */
class BannerAdCallbacks(
    val view: MNetBannerView,
    val adType: String,
) : MNetAdCallbacks {

    /**
     * Static helper taking the callbacks explicitly. Placement is always empty for banner events.
     */
    companion object {
        /** Reports an event to the view's listener, stamped with this ad's type. */
        fun dispatchEvent(
            callbacks: BannerAdCallbacks,
            name: String,
            timestamp: Long? = null,
            code: String? = null,
            message: String? = null,
        ) {
            // The listener is read at dispatch time. A null listener drops the event.
            callbacks.view.listener?.onAdEvent(
                MNetAdEvent(
                    eventType = name,
                    format = callbacks.adType,
                    adUnitCode = "",
                    duration = timestamp,
                    reason = code,
                    message = message,
                ),
            )
        }
    }

    override fun onAdLoaded() {
        view.listener?.onAdLoaded()
    }

    override fun onAdDisplayed() {
        view.listener?.onAdDisplayed()
        // Exact match on "banner". Video ads never get adRendered from here.
        if (adType == "banner") {
            // adRendered is only reported here for non-video creatives.
            dispatchEvent(this, "adRendered", timestamp = 0L)
        }
    }

    /**
     * The listener hears first, then an adError event carrying the error code's name and message.
     */
    override fun onAdFailed(error: MNetAdError) {
        view.listener?.onAdFailed(error)
        dispatchEvent(
            this,
            "adError",
            code = error.code.name,
            message = error.message,
        )
    }

    override fun onAdClicked() {
        view.listener?.onAdClicked()
    }

    override fun onAdClosed() {
        view.listener?.onAdClosed()
    }

    /**
     * Video progress events carry no timestamp.
     */
    override fun onVideoPlay() { dispatchEvent(this, "play", timestamp = null) }
    override fun onVideoPause() { dispatchEvent(this, "pause", timestamp = null) }

    override fun onVideoComplete() {
        dispatchEvent(this, "adcomplete", timestamp = null)
    }
    override fun onVideoFirstQuartile() {
        dispatchEvent(this, "adfirstquartile", timestamp = null)
    }
    override fun onVideoMidpoint() {
        dispatchEvent(this, "admidpoint", timestamp = null)
    }
    override fun onVideoThirdQuartile() {
        dispatchEvent(this, "adthirdquartile", timestamp = null)
    }

    override fun onAdEvent(event: MNetAdEvent) {
        // Re-stamp the ad type from the view's known format, with an empty placement.
        view.listener?.onAdEvent(event.copy(format = adType, adUnitCode = ""))
    }

}
