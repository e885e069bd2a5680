/*
 * Ad and video lifecycle listener whose methods all have empty default bodies, so implementers
 * override only the events they need.
 */
package net.almenex.renderer

interface MNetAdCallbacks {
    fun onAdLoaded() {}
    fun onAdDisplayed() {}
    fun onAdFailed(error: MNetAdError) {}
    fun onAdClicked() {}
    fun onAdClosed() {}
    fun onVideoPlay() {}
    fun onVideoPause() {}
    fun onVideoComplete() {}
    fun onVideoStarted(somethingFollows: Boolean) {}
    fun onVideoEnded(hasCompanion: Boolean) {}
    fun onVideoFirstQuartile() {}
    fun onVideoMidpoint() {}
    fun onVideoThirdQuartile() {}

    fun onAdEvent(event: MNetAdEvent) {}
}
