package net.almenex.renderer.standalone

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.UUID
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.logging.MNetLogger
import unnamed.FriendlyObstructionSpec

/**
 * Banner ad view. Add it to a layout and call [loadAd].
 *
 * ```kotlin
 * val banner = MNetBannerView(context).apply { setListener(adListener) }
 * container.addView(banner)
 * banner.loadAd(adm, 320 to 50)
 * ```
 */
class MNetBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface Listener {
        fun onAdLoaded() {}
        fun onAdDisplayed() {}
        fun onAdFailed(error: MNetAdError) {}
        fun onAdClicked() {}
        fun onAdClosed() {}
        fun onAdEvent(event: MNetAdEvent) {}
    }

    // Read by the render callbacks; set from outside via setListener()
    internal var listener: Listener? = null

    /**
     * Request id of the ad now held. It is released before each new load and in destroy().
     */
    private var currentKey: String? = null
    // Set once destroy() runs — a destroyed banner stays dead
    private var destroyed = false
    private val friendlyObstructions = mutableListOf<FriendlyObstructionSpec>()

    /** True once a creative has been injected or is currently rendering. */
    val isLoaded: Boolean get() = !destroyed && childCount > 0

    /** True once destroyed. A destroyed banner cannot be reused. */
    val isDestroyed: Boolean get() = destroyed

    /**
     * Passing null stops all callbacks, including those from an ad already rendering.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Register a view to be excluded from viewability calculation.
     * Supply BEFORE [loadAd]; the registered views are passed with the render request.
     */
    fun addFriendlyObstruction(
        view: View,
        purpose: MNetFriendlyObstructionPurpose,
        reason: String? = null,
    ) {
        // Ignored after destroy(). Only loadAd() reads the list, and a destroyed banner refuses to
        // load.
        if (destroyed) return
        friendlyObstructions.add(FriendlyObstructionSpec(view, purpose, reason))
    }

    /** Clear all previously registered friendly obstructions. */
    fun clearFriendlyObstructions() = friendlyObstructions.clear()

    /**
     * Permanently destroy this banner: release the current ad and clear the
     * view. Idempotent. Call this from `Fragment.onDestroyView()` /
     * `Activity.onDestroy()` when not re-attaching.
     */
    fun destroy() {
        if (destroyed) return
        // Release the ad before the key is dropped, or it could never be released.
        currentKey?.let { MNetRenderer.releaseAd(it) }
        currentKey = null
        removeAllViews()
        // Set last. A repeat call then returns at the top without releasing anything.
        destroyed = true
    }

    /**
     * Detaching alone is intentionally NOT destruction — the view may be
     * re-attached (config change / fragment swap), so we only log a reminder
     * and let the next loadAd()/destroy() reclaim the slot.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only logs. Nothing is released, so a re-attached banner keeps showing its ad.
        if (!destroyed && currentKey != null) {
            MNetLogger.d(
                "MNetBannerView",
                "detached without destroy() — likely fine for config change / " +
                    "fragment swap; remember to call destroy() in your onDestroy() " +
                    "if not re-attaching.",
            )
        }
    }

    /**
     * Load [adm] (VAST XML or an HTML creative) into this banner, rendered
     * for [size] (width, height).
     */
    fun loadAd(adm: String, size: Pair<Int, Int>) {
        // A failed check here leaves currentKey and the current child untouched.
        if (destroyed) {
            listener?.onAdFailed(MNetAdError(MNetAdError.Code.UNKNOWN, "loadAd() called on a destroyed MNetBannerView"))
            return
        }
        if (!MNetSDK.isReady()) {
            listener?.onAdFailed(
                MNetAdError(
                    MNetAdError.Code.NOT_INITIALIZED,
                    "MNetSDK.initialize() must be called before MNetBannerView.loadAd()",
                ),
            )
            return
        }
        if (adm.isBlank()) {
            // Blank markup is reported to the renderer before the listener hears of it.
            MNetRenderer.reportAdLoadFailure(null, null, size.first, size.second, null, "adm is null or empty")
            listener?.onAdFailed(MNetAdError(MNetAdError.Code.INVALID_AD_MARKUP, "adm is null or empty"))
            return
        }

        // Release the previous ad before currentKey is overwritten, or its key is lost and it
        // can't be released.
        currentKey?.let { MNetRenderer.releaseAd(it) }
        removeAllViews()

        // A fresh random key per load, sent as adRequestId and used later for releaseAd().
        val key = UUID.randomUUID().toString()
        currentKey = key

        // adType ("video" for VAST markup, else "banner") is stamped on every
        // event reported for this ad.
        val isVideo = adm.contains("<VAST", ignoreCase = true)
        val adType = if (isVideo) "video" else "banner"

        // bidWon fires first, before any rendering
        listener?.onAdEvent(MNetAdEvent("bidWon", adType, ""))

        // The callbacks read view.listener at call time, so a later setListener() still takes
        // effect.
        val callbacks = BannerAdCallbacks(this, adType)
        // toList() copies the obstructions, so later add or clear calls don't change this request.
        val rendered = MNetRenderer.renderBanner(
            context,
            RenderRequest(
                adm = adm,
                size = size,
                adRequestId = key,
                friendlyObstructions = friendlyObstructions.toList(),
            ),
            callbacks,
        )
        // After removeAllViews() this is the only child, which is what makes isLoaded true.
        addView(rendered)
    }
}
