/*
 * Adapts the renderer's callback interface to one pod slot. Load and failure outcomes go first to
 * onLoad, which PodPreloader uses to settle the slot, and then every callback is forwarded
 * unchanged to the optional delegate. Both targets are volatile fields read on each callback, so
 * they can be swapped or cleared from another thread. Clearing both makes the channel ignore every
 * callback.
 */
package net.almenex.renderer.standalone

import androidx.annotation.RestrictTo
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent

/**
 * Slot-scoped callbacks for a preloaded pod slot. The load outcome is reported to [onLoad], and
 * every callback is forwarded to [delegate] when one is set.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PodSlotChannel : MNetAdCallbacks {
    /** Receives every callback of this slot. */
    @Volatile var delegate: MNetAdCallbacks? = null
    /** Per-slot load-outcome sink: invoked with `true` on load and `false` plus the error on
     *  failure. Set before the render call so a synchronous completion is delivered too. */
    @Volatile var onLoad: ((loaded: Boolean, error: MNetAdError?) -> Unit)? = null

    /**
     * onLoad runs before the delegate, so the slot's state is recorded before any delegate sees
     * the load; every call invokes onLoad, leaving duplicate outcomes for the receiver to ignore.
     */
    override fun onAdLoaded() { onLoad?.invoke(true, null); delegate?.onAdLoaded() }
    /**
     * A failure reports false plus the error to onLoad, then passes the same error object on to
     * the delegate.
     */
    override fun onAdFailed(error: MNetAdError) { onLoad?.invoke(false, error); delegate?.onAdFailed(error) }
    /**
     * Display, click and close events carry no load outcome and only reach the delegate; with no
     * delegate set they are dropped.
     */
    override fun onAdDisplayed() { delegate?.onAdDisplayed() }
    override fun onAdClicked() { delegate?.onAdClicked() }
    override fun onAdClosed() { delegate?.onAdClosed() }

    // Render (creative) lifecycle & video timeline.
    override fun onAdImpression() { delegate?.onAdImpression() }
    override fun onAdViewable() { delegate?.onAdViewable() }
    override fun onAdRendered(duration: Long) { delegate?.onAdRendered(duration) }
    override fun onVideoPlay() { delegate?.onVideoPlay() }
    override fun onVideoPause() { delegate?.onVideoPause() }
    override fun onVideoComplete() { delegate?.onVideoComplete() }
    /**
     * Both flags are passed through unchanged.
     */
    override fun onVideoStarted(somethingFollows: Boolean, skipChromeShown: Boolean) {
        delegate?.onVideoStarted(somethingFollows, skipChromeShown)
    }
    override fun onVideoEnded(hasCompanion: Boolean) { delegate?.onVideoEnded(hasCompanion) }
    override fun onVideoUnlockCountdown(remainingSeconds: Int) { delegate?.onVideoUnlockCountdown(remainingSeconds) }
    override fun onVideoFirstQuartile() { delegate?.onVideoFirstQuartile() }
    override fun onVideoMidpoint() { delegate?.onVideoMidpoint() }
    override fun onVideoThirdQuartile() { delegate?.onVideoThirdQuartile() }
    override fun onVideoProgress(positionMillis: Long, durationMillis: Long) { delegate?.onVideoProgress(positionMillis, durationMillis) }
    override fun onAdEvent(event: MNetAdEvent) { delegate?.onAdEvent(event) }
}
