package net.almenex.renderer.standalone

import android.app.Activity
import androidx.annotation.RestrictTo
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.adapter.RenderRequest

/**
 * MNet Rewarded Ad - rewarded ad component for MNet ad SDK.
 *
 * Wraps MNetInterstitial with reward callbacks.
 *
 * Usage:
 * ```
 * val rewarded = MNetRewardedAd(activity)
 * rewarded.listener = object : MNetRewardedAd.Listener {
 *     override fun onUserEarnedReward() { /* grant reward */ }
 *     override fun onAdLoaded() { rewarded.show() }
 *     override fun onAdFailed(error: MNetAdError) { /* handle */ }
 * }
 * rewarded.load(adMarkup, 320 to 480)
 * ```
 */
class MNetRewardedAd(activity: Activity) {
    /** Event listener for rewarded ad lifecycle. */
    interface Listener {
        fun onAdLoaded() {}
        fun onAdDisplayed() {}
        fun onAdFailed(error: MNetAdError) {}
        fun onAdClicked() {}
        fun onAdDismissed() {}
        fun onUserEarnedReward() {}
        fun onAdEvent(event: MNetAdEvent) {}
    }

    /** Adapts [MNetInterstitial.Listener] callbacks to [Listener]. */
    private class RewardedAdForwarder(private val owner: MNetRewardedAd) : MNetInterstitial.Listener {
        override fun onUserEarnedReward() {
            owner.listener?.onUserEarnedReward()
        }

        override fun onAdLoaded() {
            owner.listener?.onAdLoaded()
        }

        override fun onAdDisplayed() {
            owner.listener?.onAdDisplayed()
        }

        override fun onAdFailed(error: MNetAdError) {
            owner.listener?.onAdFailed(error)
        }

        override fun onAdClicked() {
            owner.listener?.onAdClicked()
        }

        override fun onAdDismissed() {
            owner.listener?.onAdDismissed()
        }

        override fun onAdEvent(event: MNetAdEvent) {
            owner.listener?.onAdEvent(event)
        }
    }

    private val interstitial = MNetInterstitial(activity)

    @JvmField var listener: Listener? = null

    init {
        interstitial.listener = RewardedAdForwarder(this)
    }

    /** Whether the ad is loaded and ready to show. */
    val isLoaded: Boolean get() = interstitial.isLoaded

    /** Whether this rewarded ad has been destroyed. */
    val isDestroyed: Boolean get() = interstitial.isDestroyed

    /**
     * Loads a rewarded ad from raw ad markup (adm string).
     *
     * @param adm raw ad markup containing the ad creative
     * @param size target size as a (width, height) pair
     */
    fun load(adm: String, size: Pair<Int, Int>) {
        interstitial.load(RenderRequest(adm = adm, size = size, isRewarded = true))
    }

    /**
     * Loads a rewarded ad from a pre-built [RenderRequest], marked as rewarded.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun load(request: RenderRequest) {
        interstitial.load(request.copy(isRewarded = true))
    }

    /** Shows the ad. */
    fun show() {
        interstitial.show()
    }

    /** Destroys the ad and releases all resources. */
    fun destroy() {
        interstitial.destroy()
    }
}
