/*
 * A FrameLayout that shows one rendered ad creative at a time. loadAd checks the view, SDK and
 * markup, releases the previous ad by its key, clears the children, draws a fresh random key and
 * adds the view returned by MNetRenderer.renderBanner. currentKey links this view to the
 * renderer's ad, and both loadAd and destroy release it. The destroyed flag is one-way and blocks
 * later loads. Friendly obstructions collected here are appended to every later request.
 */
package net.almenex.renderer.standalone

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RestrictTo
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.internal.FriendlyObstructionSpec
import net.almenex.renderer.logging.MNetLogger
import java.util.UUID

class MNetBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface Listener {
        fun onAdLoaded() {}
        fun onAdFailed(error: MNetAdError) {}
        fun onAdClicked() {}
        fun onAdDisplayed() {}
        fun onAdClosed() {}
        fun onAdEvent(event: MNetAdEvent) {}
    }

    /**
     * Read with safe calls, so while it is null every event is silently dropped.
     */
    internal var listener: Listener? = null

    /**
     * Key of the ad currently held. It is null before the first successful load and after destroy.
     * A failed load leaves it, and the shown creative, unchanged.
     */
    private var currentKey: String? = null

    /**
     * Never reset to false once set.
     */
    private var destroyed = false
    /**
     * The specs are not tied to a single load. Adding one after a load affects only later loads.
     */
    private val friendlyObstructions: MutableList<FriendlyObstructionSpec> = mutableListOf()

    /** True once a creative has been rendered into this view. */
    val isLoaded: Boolean
        get() = !destroyed && childCount > 0

    /** True after [destroy] has been called. A destroyed view cannot be reloaded. */
    val isDestroyed: Boolean
        get() = destroyed

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Adds a view to be registered as a friendly obstruction for every ad this view
     * loads from now on. No-op once [destroy] has been called.
     */
    fun addFriendlyObstruction(view: View, purpose: MNetFriendlyObstructionPurpose, reason: String? = null) {
        // New specs are ignored after destroy, although clearFriendlyObstructions still works.
        if (destroyed) return
        this.friendlyObstructions.add(element = FriendlyObstructionSpec(view, purpose, reason))
    }

    /** Removes every view previously registered via [addFriendlyObstruction]. */
    fun clearFriendlyObstructions() {
        this.friendlyObstructions.clear()
    }

    /**
     * Releases the ad, removes the rendered creative, and marks this view destroyed.
     * Safe to call multiple times (subsequent calls are no-ops).
     * Call from `onDestroy()` when the view won't be reused.
     */
    fun destroy() {
        // The early return stops releaseAd from running twice for the same key.
        if (destroyed) return
        currentKey?.let { reservedSlotIndex -> MNetRenderer.releaseAd(reservedSlotIndex) }
        currentKey = null
        removeAllViews()
        // Set last. isLoaded is already false here because the children were removed.
        this.destroyed = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // deliberately not releasing the ad here: detach-without-destroy is
        // routine (configuration change, fragment swap).
        // Call destroy() explicitly in onDestroy when the view won't be
        // reused.
        if (!destroyed && currentKey != null) {
            MNetLogger.d(
                "MNetBannerView",
                "detached without destroy() — likely fine for config change / fragment swap; remember to call destroy() in your onDestroy() if not re-attaching."
            )
        }
    }

    fun loadAd(adm: String, size: Pair<Int, Int>) {
        // The other RenderRequest fields keep their defaults.
        this.loadAd(request = RenderRequest(adm, size))
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun loadAd(request: RenderRequest) {
        val adm: String = request.adm
        val size: Pair<Int, Int> = request.size
        // The checks run in a fixed order: destroyed, SDK readiness, blank markup. Only the first
        // one that fails reports, and nothing is rendered.
        run {
            if (destroyed) {
                listener?.onAdFailed(MNetAdError(MNetAdError.Code.UNKNOWN, "loadAd() called on a destroyed MNetBannerView"))
            } else {
                if (!MNetSDK.isReady) {
                    listener?.onAdFailed(
                        MNetAdError(
                            MNetAdError.Code.NOT_INITIALIZED,
                            "MNetSDK.initialize() must be called before MNetBannerView.loadAd()",
                        )
                    )
                } else {
                    // isBlank also rejects whitespace-only markup such as "  ". Only this failure
                    // is reported to the renderer as well as the listener.
                    if (adm.isBlank()) {
                        MNetRenderer.reportAdLoadFailure(
                            request.crid,
                            request.bdp,
                            size.first,
                            size.second,
                            request.bidderId,
                            "adm is null or empty",
                        )
                        listener?.onAdFailed(
                            MNetAdError(
                                MNetAdError.Code.INVALID_AD_MARKUP,
                                "adm is null or empty",
                            )
                        )
                    } else {
                        // The old ad is released and removed before a new key is made, so a reload
                        // replaces the creative instead of stacking it.
                        currentKey?.let { reservedSlotIndex -> MNetRenderer.releaseAd(reservedSlotIndex) }
                        removeAllViews()
                        // A new UUID for each load gives every render a distinct key, even when
                        // the same markup is loaded again.
                        UUID.randomUUID().toString().let { key ->
                            currentKey = key
                            // This is a case-insensitive substring test, so markup containing
                            // "<vast" gives "video" and anything else gives "banner".
                            val internalRenderMode = if (adm.contains(other = "<VAST", ignoreCase = true)) "video" else "banner"
                            // A null configId becomes an empty string in both the event and the
                            // callbacks.
                            val remoteConfigId = request.configId ?: ""
                            // Emitted before renderBanner is called.
                            listener?.onAdEvent(MNetAdEvent("bidWon", internalRenderMode, remoteConfigId))
                            val callbacks = BannerAdCallbacks(this, internalRenderMode, remoteConfigId)
                            // The copy replaces the key and appends this view's obstructions after
                            // the request's own. For example, one in the request plus two here
                            // gives three.
                            addView(
                                MNetRenderer.renderBanner(
                                    context,
                                    request.copy(
                                        key = key,
                                        friendlyObstructions = request.friendlyObstructions + friendlyObstructions,
                                    ),
                                    callbacks,
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
