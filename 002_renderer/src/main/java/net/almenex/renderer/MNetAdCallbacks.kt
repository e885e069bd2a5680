package net.almenex.renderer

/**
 * Interface for MediaNet ad callbacks.
 * All methods have default implementations, so you only need to
 * override the ones you're interested in.
 */
interface MNetAdCallbacks {

    /** Called when ad is loaded successfully */
    fun onAdLoaded() {}

    /** Called when ad starts displaying */
    fun onAdDisplayed() {}

    /** Called when ad fails to load or render */
    fun onAdFailed(error: MNetAdError) {}

    /** Called when ad is clicked */
    fun onAdClicked() {}

    /** Called when ad is closed/dismissed */
    fun onAdClosed() {}

    /** Called when ad impression is tracked */
    fun onAdImpression() {}

    /** Called when the ad is considered viewable. */
    fun onAdViewable() {}

    /**
     * Called when the ad has been rendered.
     *
     * @param duration Rendering duration; defaults to 0.
     */
    fun onAdRendered(duration: Long = 0) {}

    // ---- Rewarded video specific ----

    /** Called when video play is pressed */
    fun onVideoPlay() {}

    /** Called when video playback is paused */
    fun onVideoPause() {}

    /** Called when video playback completes */
    fun onVideoComplete() {}

    /**
     * Called when the rewarded video first plays.
     *
     * @param somethingFollows Whether further content follows this ad.
     * @param skipChromeShown Whether the skip chrome is shown right now.
     */
    fun onVideoStarted(somethingFollows: Boolean, skipChromeShown: Boolean) {}

    /**
     * Called when the rewarded video stops (either played to completion
     * or skipped).
     *
     * @param hasCompanion Whether a companion is present.
     */
    fun onVideoEnded(hasCompanion: Boolean) {}

    /**
     * Tick during the unlock-countdown phase before the skip button becomes
     * tappable.
     *
     * @param remainingSeconds Seconds remaining until the skip button is enabled.
     */
    fun onVideoUnlockCountdown(remainingSeconds: Int) {}

    /** Called when 25% of the rewarded video has played. */
    fun onVideoFirstQuartile() {}

    /** Called at the 50% mark of the rewarded video. */
    fun onVideoMidpoint() {}

    /** Called when 75% of the rewarded video has played. */
    fun onVideoThirdQuartile() {}

    /** Progress callback during playback. Default no-op. */
    fun onVideoProgress(positionMillis: Long, durationMillis: Long) {}

    /**
     * Generic per-event hook. Most callers should prefer the typed
     * `on*` callbacks above; this is provided for analytics sidecars
     * that want a single sink. Default no-op.
     */
    fun onAdEvent(event: MNetAdEvent) {}
}
