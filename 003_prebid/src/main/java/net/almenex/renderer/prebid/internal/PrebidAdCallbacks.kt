/*
 * Translates MNetRenderer's callbacks for one banner into Prebid DisplayViewListener calls and
 * into MNetAdEvents. Those events go out through MNetPluginRenderer.firePluginEvent under the ad
 * unit's listener key. Every event carries the format and ad unit code fixed at construction.
 * Load, failure, click, close and impression reach Prebid; viewability, render timing and video
 * progress reach plugin listeners only.
 */
package net.almenex.renderer.prebid.internal

import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.prebid.MNetPluginRenderer

/**
 * Bridges [MNetAdCallbacks] to Prebid's [DisplayViewListener] callbacks and
 * forwards ad events through the plugin's event listeners.
 */
internal class PrebidAdCallbacks(
    private val renderer: MNetPluginRenderer,
    private val listenerKey: String,
    private val format: String,
    private val adUnitCode: String,
    private val listener: DisplayViewListener
) : MNetAdCallbacks {

    /**
     * Events whose key has no MNetPluginEventListener are silently dropped by firePluginEvent.
     */
    private fun fireEvent(
        eventType: String,
        value: Long? = null,
        additionalInfo1: String? = null,
        additionalInfo2: String? = null
    ) {
        renderer.firePluginEvent(
            listenerKey,
            MNetAdEvent(
                eventType = eventType,
                format = format,
                adUnitCode = adUnitCode,
                duration = value,
                reason = additionalInfo1,
                message = additionalInfo2
            )
        )
    }

    // Standard ad-lifecycle callbacks
    override fun onAdLoaded() {
        listener.onAdLoaded()
    }
    // Intentionally empty: Prebid's onAdDisplayed is fired from onAdImpression.
    override fun onAdDisplayed() {}
    override fun onAdFailed(error: MNetAdError) {
        // Prebid is notified first. The adError event then carries the error code's name in
        // additionalInfo1 and the message in additionalInfo2.
        listener.onAdFailed(AdException("SDK internal error", error.message))
        fireEvent("adError", additionalInfo1 = error.code.name, additionalInfo2 = error.message)
    }
    override fun onAdClicked() { listener.onAdClicked() }
    override fun onAdClosed() { listener.onAdClosed() }

    // Rich event callbacks
    override fun onAdImpression() {
        // The impression is the moment Prebid sees as displayed, and it also emits adImpression to
        // plugin listeners.
        listener.onAdDisplayed()
        fireEvent("adImpression")
    }

    override fun onAdViewable() {
        fireEvent("adViewable")
    }

    override fun onAdRendered(renderTimeMs: Long) {
        // The render time in milliseconds travels in the event's value field.
        fireEvent("adRendered", value = renderTimeMs)
    }

    // Video events
    override fun onVideoPlay() { fireEvent("play") }
    override fun onVideoPause() { fireEvent("pause") }
    override fun onVideoComplete() { fireEvent("adcomplete") }
    override fun onVideoFirstQuartile() { fireEvent("adfirstquartile") }
    override fun onVideoMidpoint() { fireEvent("admidpoint") }
    override fun onVideoThirdQuartile() { fireEvent("adthirdquartile") }

    override fun onAdEvent(event: MNetAdEvent) {
        // copy replaces the event's own format and adUnitCode with this adapter's values and keeps
        // its other fields.
        renderer.firePluginEvent(
            listenerKey,
            event.copy(format = format, adUnitCode = adUnitCode)
        )
    }
}
