/*
 * Loads an ad's markup through MNetRenderer into a handle, then presents it by storing a Payload
 * under a random id in InterstitialRegistry and starting MNetInterstitialActivity with that id.
 * The expected order is load, then show, then destroy: load checks its preconditions, frees any
 * earlier handle and renders; show consumes the handle once; destroy ends the instance. The flags
 * loading, pendingShow, shown and destroyed together decide whether a call runs, waits or does
 * nothing. Every failure goes to the listener as an MNetAdError rather than being thrown.
 */
package net.almenex.renderer.standalone

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo

import androidx.annotation.RestrictTo

import java.lang.ref.WeakReference
import java.util.UUID

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.internal.InterstitialRegistry
import net.almenex.renderer.internal.InterstitialRenderHandle
import net.almenex.renderer.internal.Payload

/**
 * Public interstitial ad class.
 *
 * Presents an interstitial ad in a full-screen overlay Activity.
 *
 * Usage:
 * ```kotlin
 * val interstitial = MNetInterstitial(activity)
 * interstitial.listener = object : MNetInterstitial.Listener {
 *     override fun onAdLoaded() { interstitial.show() }
 *     override fun onAdFailed(error: MNetAdError) { Log.e("Ad", "Failed: $error") }
 *     override fun onAdClicked() { Log.d("Ad", "Clicked") }
 *     override fun onAdDismissed() { Log.d("Ad", "Dismissed") }
 * }
 * interstitial.load(adMarkupString, adWidth to adHeight)
 * ```
 */
public class MNetInterstitial(activity: Activity) {

    /**
     * Listener for interstitial lifecycle and ad events.
     *
     * All methods have default empty implementations — override only what you need.
     */
    public interface Listener {
        /** Called when the ad content has been rendered and is ready to show. */
        public fun onAdLoaded() {}
        /** Called when the ad interstitial activity is on screen. */
        public fun onAdDisplayed() {}
        /**
         * Receives every error raised through fail(), both from load preconditions and from
         * calling show() at the wrong time.
         */
        public fun onAdFailed(error: MNetAdError) {}
        public fun onAdClicked() {}
        public fun onAdDismissed() {}
        public fun onUserEarnedReward() {}
        public fun onAdEvent(event: MNetAdEvent) {}
    }

    /** Generated once at construction; keys the registry entry and is passed to the overlay Activity. */
    private val adId: String = UUID.randomUUID().toString()

    /** Weak reference to the host Activity. */
    private val activityRef = WeakReference(activity)

    /** Application-supplied listener, or null before assignment. */
    public var listener: Listener? = null

    /** Ad handle returned by the renderer. Null before [load] succeeds. */
    private var loadedHandle: InterstitialRenderHandle? = null

    /** True after [show] has launched the overlay Activity; prevents double-present. */
    private var shown = false

    /** True after [destroy] has been called; all subsequent operations are no-ops. */
    private var destroyed = false

    /** True while the renderer call in [loadInternal] is in progress. */
    private var loading = false

    /** True if [show] was called before [load] completed; replayed automatically on load success. */
    private var pendingShow = false

    /** Creative format detected from adm. */
    internal var format = "display"

    /** True after [load] has successfully retrieved a handle and before [show] consumes it. */
    public val isLoaded: Boolean get() = !destroyed && loadedHandle != null && !shown

    /** True after [destroy] has been called. */
    public val isDestroyed: Boolean get() = destroyed

    /**
     * Looks up the overlay Activity currently registered for this ad in [InterstitialRegistry],
     * or null if there is none.
     */
    internal fun boundActivity(): MNetInterstitialActivity? =
        InterstitialRegistry.INSTANCE.find(adId)

    /**
     * Load an interstitial ad from raw ad markup with explicit dimensions.
     *
     * Builds a [RenderRequest] from the markup and size, leaving all other fields at their
     * defaults, and loads it.
     */
    public fun load(adm: String, size: Pair<Int, Int>) {
        // The pair is (width, height): for example, 320 to 480 is read as size.first = 320 and
        // size.second = 480, as reportAdLoadFailure shows.
        loadInternal(RenderRequest(adm = adm, size = size))
    }

    /**
     * Load an interstitial ad from a fully-specified [RenderRequest].
     *
     * The host Activity is the one passed to the constructor (held weakly via [activityRef]).
     * If [RenderRequest.adm] is blank, calls `reportAdLoadFailure` and surfaces
     * `INVALID_AD_MARKUP` to [Listener.onAdFailed].
     *
     * Fires a `bidWon` event carrying the request's `configId` before rendering.
     *
     * @param request fully-specified render request.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public fun load(request: RenderRequest) = loadInternal(request)

    /**
     * Runs the precondition checks, clears the old ad, reports bidWon, renders synchronously, and
     * then replays any show() that was deferred during rendering.
     */
    private fun loadInternal(request: RenderRequest) {
        if (!validateLoad(request)) return
        // validateLoad has already checked this reference, but it is weak and can be cleared
        // between the two reads, so this path returns without any callback.
        val activity = activityRef.get() ?: return

        // A second load replaces the earlier handle. The earlier handle's cleanup runs, and shown
        // is reset so the new ad can be shown.
        releasePreviousAd()

        format = detectFormat(request.adm)
        // A null configId becomes a non-null id, which is used both for the bidWon event and for
        // the callbacks.
        val declarationId = request.configId.orEmpty()
        listener?.onAdEvent(MNetAdEvent("bidWon", format, declarationId))

        loading = true
        // Drops a show request left over from an earlier load, so only a show() made during this
        // render is replayed.
        pendingShow = false
        try {
            // If renderInterstitial throws, the finally block still clears loading, the exception
            // propagates, and loadedHandle stays null because releasePreviousAd has already
            // cleared it.
            loadedHandle = MNetRenderer.renderInterstitial(
                context     = activity,
                renderRequest = request,
                callbacks   = buildEngineCallbacks(declarationId)
            )
        } finally {
            loading = false
        }

        // The replay happens after loading has been reset, so show() does not defer again. If the
        // handle came back null, show() reports "show() called before load() succeeded".
        if (pendingShow) {
            pendingShow = false
            show()
        }
    }

    /** Precondition checks for [loadInternal]; returns false and fails fast on any violation. */
    private fun validateLoad(request: RenderRequest): Boolean = when {
        // The checks run in order and the first match wins, so a destroyed instance reports
        // UNKNOWN even when its markup is also blank.
        destroyed -> {
            fail(MNetAdError.Code.UNKNOWN, "load() on destroyed MNetInterstitial"); false
        }
        !MNetSDK.isReady -> {
            fail(
                MNetAdError.Code.NOT_INITIALIZED,
                "MNetSDK.initialize() must be called before MNetInterstitial.load()"
            )
            false
        }
        // Only this case also reports the failure to the renderer, using the request's crid, bdp,
        // size, bidderId and reqTid.
        request.adm.isBlank() -> {
            MNetRenderer.reportAdLoadFailure(
                crid = request.crid, bdp = request.bdp,
                width = request.size.first, height = request.size.second,
                bidderId = request.bidderId, errmsg = "adm is null or empty",
                reqTid = request.reqTid
            )
            fail(MNetAdError.Code.INVALID_AD_MARKUP, "adm is null or empty")
            false
        }
        activityRef.get() == null -> {
            fail(MNetAdError.Code.UNKNOWN, "host Activity collected before load()")
            false
        }
        else -> true
    }

    /** Releases the previous ad handle and resets the shown flag. */
    private fun releasePreviousAd() {
        // cleanup is optional on the handle and is called only when it is present.
        loadedHandle?.cleanup?.invoke()
        loadedHandle = null
        shown = false
    }

    /** Maps raw adm to a compact format string. */
    private fun detectFormat(adm: String): String =
        if (adm.contains("<VAST", ignoreCase = true)) "video" else "banner"

    /** Dispatches an [MNetAdError] to the listener, if one is set. */
    private fun fail(code: MNetAdError.Code, msg: String) {
        // With no listener set, errors are dropped without any trace.
        listener?.onAdFailed(MNetAdError(code, msg))
    }

    /**
     * Builds the renderer callback bundle for this interstitial.
     *
     * @param adUnitCode configId forwarded to the callbacks.
     * @return a [MNetAdCallbacks] instance owned by this interstitial instance.
     */
    private fun buildEngineCallbacks(adUnitCode: String): MNetAdCallbacks =
        InterstitialCallbacks(interstitial = this, placementId = adUnitCode)

    /** Assembles the registry [Payload] for the overlay Activity. */
    private fun buildPayload(
        handle: InterstitialRenderHandle,
        activity: Activity
    ): Payload = Payload(
        handle            = handle,
        listener          = AdHolder(this),
        controls          = handle.controls,
        orientation       = resolveInheritedOrientation(activity)
    )

    /**
     * Maps the host's [Activity.getRequestedOrientation] to the orientation passed to the
     * overlay Activity.
     *
     * @return one of `SCREEN_ORIENTATION_LANDSCAPE`, `SCREEN_ORIENTATION_PORTRAIT`, or
     * `SCREEN_ORIENTATION_LOCKED`.
     */
    private fun resolveInheritedOrientation(parent: Activity): Int = when (parent.requestedOrientation) {
        // Every landscape variant becomes plain LANDSCAPE, and every portrait variant becomes
        // plain PORTRAIT. For example, SENSOR_LANDSCAPE maps to LANDSCAPE.
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE ->
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Any other value, such as UNSPECIFIED or SENSOR, falls through to
        // SCREEN_ORIENTATION_LOCKED.
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT ->
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    /**
     * Show the interstitial.
     *
     * If [load] is still rendering, marks [pendingShow] and returns; [show] is replayed
     * once the render call returns. Calling on a destroyed or already-shown instance is a no-op.
     */
    public fun show() {
        // A second show() after a successful one returns here until a new load resets shown.
        if (destroyed || shown) return
        // During rendering, loadedHandle is null because releasePreviousAd cleared it, so this
        // condition catches a show() made while renderInterstitial is running, for example from a
        // listener callback. That call is recorded and returns.
        if (loading && loadedHandle == null) {
            pendingShow = true
            return
        }

        val handle = loadedHandle ?: run {
            fail(MNetAdError.Code.UNKNOWN, "show() called before load() succeeded")
            return
        }

        val activity = activityRef.get() ?: run {
            fail(MNetAdError.Code.UNKNOWN, "host Activity collected before show()")
            return
        }

        val registry = InterstitialRegistry.INSTANCE
        val payload = buildPayload(handle, activity)
        // Writes to requests are made while holding the registry object's lock, the same
        // lock destroy() takes when it removes entries.
        synchronized(registry) {
            InterstitialRegistry.requests[adId] = payload
        }
        // shown is set before the Activity starts, so a re-entrant show() returns early and
        // isLoaded already reads false.
        shown = true

        // The overlay Activity receives only the ad id under this key and uses it to get the
        // Payload stored just above.
        activity.startActivity(
            Intent(activity, MNetInterstitialActivity::class.java)
                .putExtra("net.almenex.renderer.AD_ID", adId)
        )
        // Passing zero for both transition resources turns off the enter and exit animations.
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Destroy the ad and release resources.
     *
     * Idempotent — safe to call multiple times. After destroy, [load] and [show] are no-ops.
     * If an overlay Activity is still registered for this ad, only the handle reference is
     * dropped, without invoking its cleanup.
     */
    public fun destroy() {
        // Repeated calls return here, so cleanup runs at most once.
        if (destroyed) return
        destroyed = true

        val registry = InterstitialRegistry.INSTANCE
        // While an overlay Activity is registered for this ad, its registry entries are kept and
        // the handle's cleanup is not invoked here. Only this instance's reference is dropped.
        if (registry.find(adId) != null) {
            loadedHandle = null
            return
        }

        // With no overlay Activity bound, both registry maps lose this id before the handle is
        // cleaned up.
        synchronized(registry) {
            InterstitialRegistry.requests.remove(adId)
            InterstitialRegistry.activityRefs.remove(adId)
        }
        loadedHandle?.cleanup?.invoke()
        loadedHandle = null
    }
}
