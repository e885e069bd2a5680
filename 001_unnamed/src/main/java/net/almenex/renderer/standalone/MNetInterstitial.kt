package net.almenex.renderer.standalone

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.annotation.RestrictTo
import java.lang.ref.WeakReference
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import unnamed.ActivityRefHolder
import unnamed.BridgePayload
import unnamed.InterstitialRenderHandle

/**
 * Full-screen interstitial (banner HTML or VAST video). One instance per ad —
 * call [load] (ad markup), then [show]; [destroy] when done.
 *
 * ```kotlin
 * val interstitial = MNetInterstitial(activity).apply {
 *     setListener(adListener)
 * }
 * interstitial.load(adm, 320 to 480)        // (width, height)
 * interstitial.show()
 * // onAdDismissed / onAdFailed →
 * interstitial.destroy()
 * ```
 *
 * [show] launches an internal [MNetInterstitialActivity] through the host
 * activity passed at construction.
 */
class MNetInterstitial(activity: Activity) {

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface Listener {
        fun onAdLoaded() {}
        fun onAdDisplayed() {}
        fun onAdFailed(error: MNetAdError) {}
        fun onAdClicked() {}
        fun onAdDismissed() {}
        fun onAdEvent(event: MNetAdEvent) {}
    }

    /**
     * Held weakly so this object does not keep the host alive. Every use checks whether it was
     * collected.
     */
    private val activityRef = WeakReference(activity)

    // Read by the engine callbacks; set from outside via setListener()
    internal var listener: Listener? = null

    // Engine handle for the most recently loaded creative.
    private var loadedHandle: InterstitialRenderHandle? = null
    /**
     * Set by show(). It keeps the interstitial single-use until the next load resets it.
     */
    private var shown = false
    private var destroyed = false
    // Payload this instance placed in the shared holder on its last successful claim.
    private var claimedPayload: BridgePayload? = null

    // Ad type, detected from the markup in load(): "video" for VAST, else "banner".
    internal var format: String = "display"

    /**
     * Validate the request, release any previously loaded ad, detect the ad
     * type, report `bidWon` and render the creative.
     */
    private fun loadInternal(request: RenderRequest) {
        if (!validateLoad(request)) return
        // validateLoad() already rejects a collected host. This read takes a strong reference for
        // the render call.
        val activity = activityRef.get() ?: return

        // The old handle is cleaned up before the new one replaces it. The overwrite never drops
        // it uncleaned.
        releasePreviousAd()
        format = detectFormat(request.adm)

        // A missing configId becomes an empty string, both for the event and for the callbacks.
        val configId = request.configId.orEmpty()
        // bidWon is reported before rendering starts, with the type just detected.
        listener?.onAdEvent(MNetAdEvent("bidWon", format, configId))

        loadedHandle = MNetRenderer.renderInterstitial(
            activity,
            request,
            buildEngineCallbacks(configId),
        )
    }

    /**
     * Run the previous handle's cleanup, drop it and reset [shown].
     * Fired at the top of [loadInternal].
     */
    private fun releasePreviousAd() {
        // cleanup is optional on the handle. A handle without it is simply dropped.
        loadedHandle?.cleanup?.invoke()
        loadedHandle = null
        // Reset so an ad loaded after a previous show() can be shown again.
        shown = false
    }

    /** VAST anywhere in the markup counts as video. */
    private fun detectFormat(adm: String): String =
        if (adm.contains("<VAST", ignoreCase = true)) "video" else "banner"

    /** Sync check: destroyed / SDK-not-ready / blank-adm / host-collected. */
    private fun validateLoad(request: RenderRequest): Boolean {
        if (destroyed) {
            fail(MNetAdError.Code.UNKNOWN, "load() on destroyed MNetInterstitial")
            return false
        }
        if (!MNetSDK.isReady()) {
            fail(
                MNetAdError.Code.NOT_INITIALIZED,
                "MNetSDK.initialize() must be called before MNetInterstitial.load()",
            )
            return false
        }
        if (request.adm.isBlank()) {
            // Blank markup is reported to the renderer with the request's details before the
            // listener is told.
            MNetRenderer.reportAdLoadFailure(
                request.crid, request.bdp, request.size.first, request.size.second,
                request.bidderId, "adm is null or empty",
            )
            fail(MNetAdError.Code.INVALID_AD_MARKUP, "adm is null or empty")
            return false
        }
        // Checked before releasePreviousAd(), so a failed load keeps the earlier ad.
        if (activityRef.get() == null) {
            fail(MNetAdError.Code.UNKNOWN, "host Activity collected before load()")
            return false
        }
        return true
    }

    /**
     * True once a creative has been loaded and is waiting to be shown. Goes
     * back to false after [show] runs (the interstitial is single-use).
     */
    val isLoaded: Boolean get() = !destroyed && loadedHandle != null && !shown

    /** True once destroyed. A destroyed interstitial cannot be reused. */
    val isDestroyed: Boolean get() = destroyed

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Load [adm] (banner HTML or VAST XML) into this interstitial. [size]
     * is `width to height` (e.g. `320 to 480`).
     */
    fun load(adm: String, size: Pair<Int, Int>) {
        loadInternal(
            RenderRequest(
                adm = adm,
                size = size,
            ),
        )
    }

    /**
     * Library-internal variant that accepts a fully populated [RenderRequest].
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun load(request: RenderRequest) = loadInternal(request)

    /**
     * Launch the loaded ad in [MNetInterstitialActivity]. Fails if nothing is
     * loaded, the host activity is gone, or another interstitial is on screen.
     */
    fun show() {
        // A silent no-op after destroy() or a previous show(). No onAdFailed is sent.
        if (destroyed || shown) return
        val handle = loadedHandle ?: run {
            fail(MNetAdError.Code.UNKNOWN, "show() called before load() succeeded")
            return
        }
        val parentActivity = activityRef.get() ?: run {
            fail(MNetAdError.Code.UNKNOWN, "host Activity collected before show()")
            return
        }

        // Built before the claim. A rejected claim discards it without side effects.
        val payload = buildPayload(handle, parentActivity)
        // Only one interstitial may be pending or on screen at a time
        val claimed = synchronized(ActivityRefHolder.instance) {
            // A payload not yet taken, or a holder activity still alive, blocks the claim.
            if (ActivityRefHolder.listener != null ||
                ActivityRefHolder.activityRef?.get() != null
            ) {
                false
            } else {
                ActivityRefHolder.listener = payload
                claimedPayload = payload
                true
            }
        }
        if (!claimed) {
            fail(MNetAdError.Code.UNKNOWN, "another interstitial is already on screen")
            return
        }

        // Marked only after a successful claim, so a rejected show() can be retried.
        shown = true

        parentActivity.startActivity(Intent(parentActivity, MNetInterstitialActivity::class.java))
        // Zero for both enter and exit, so the switch to the ad has no animation.
        @Suppress("DEPRECATION")
        parentActivity.overridePendingTransition(0, 0)
    }

    /**
     * Clear any pending payload and release the loaded ad. Idempotent: safe
     * to call multiple times.
     */
    fun destroy() {
        if (destroyed) return
        // Set first, so any later load() or show() is refused.
        destroyed = true
        synchronized(ActivityRefHolder.instance) {
            if (claimedPayload != null && ActivityRefHolder.listener === claimedPayload) {
                ActivityRefHolder.listener = null
            }
        }
        // Cleans up even an ad that was already shown.
        loadedHandle?.cleanup?.invoke()
        loadedHandle = null
    }

    // ── private helpers ───────────────────────────────────────────────────────

    /** Engine callbacks forwarding to this instance's [listener]. */
    private fun buildEngineCallbacks(adUnitCode: String): MNetAdCallbacks =
        InterstitialCallbackAdapter(this, adUnitCode)

    /**
     * Bundle the handle, the interstitial-side handler and the host's
     * orientation for [MNetInterstitialActivity].
     */
    private fun buildPayload(
        handle: InterstitialRenderHandle,
        parentActivity: Activity,
    ): BridgePayload {
        val parentOrientation = resolveInheritedOrientation(parentActivity)
        return BridgePayload(handle, InterstitialPayloadHandler(this), handle.extras, parentOrientation)
    }

    /**
     * Landscape variants collapse to LANDSCAPE and portrait variants to PORTRAIT. Anything else,
     * such as UNSPECIFIED or SENSOR, maps to LOCKED.
     */
    private fun resolveInheritedOrientation(parent: Activity): Int =
        when (parent.requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
            -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

    /**
     * Only notifies the listener. With no listener set, the failure goes nowhere.
     */
    private fun fail(code: MNetAdError.Code, message: String) {
        listener?.onAdFailed(MNetAdError(code, message))
    }
}
