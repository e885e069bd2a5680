/*
 * Turns parsed render requests into ad views or presentations using the services held by MNetSDK,
 * and later tears them down. A banner render classifies the markup and builds a RenderContext. It
 * stores that context and the resulting creative handle under one id, logs the request, resolves
 * controls and asks a creative factory for the view. releaseAd removes both entries by that same
 * key. Interstitial rendering and release are passed to the interstitial renderer. A POD show
 * bundles slots, preloaded ads, callbacks and routing and tracking lambdas into a payload stored
 * in CacheRegistry under a random id, which reaches PodInterstitialActivity as an Intent extra.
 */
package net.almenex.renderer.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import java.util.UUID
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.internal.AdFormat
import net.almenex.renderer.internal.AdPayload
import net.almenex.renderer.internal.AdType
import net.almenex.renderer.internal.BrowserConfig
import net.almenex.renderer.internal.BrowserRouter
import net.almenex.renderer.internal.CacheRegistry
import net.almenex.renderer.internal.CallbackForwarder
import net.almenex.renderer.internal.CallbackSet
import net.almenex.renderer.internal.RenderEvent
import net.almenex.renderer.internal.RenderContext
import net.almenex.renderer.internal.RenderEnv
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.PodInterstitialActivity
import net.almenex.renderer.standalone.PodPreloader

/**
 * Renderer entry point. Wraps [MNetSDK]'s services:
 *
 * - [renderBanner] — renders a parsed [RenderRequest] into a banner [View].
 * - [renderInterstitial] — renders a parsed [RenderRequest] as an interstitial.
 * - [showPodInterstitial] — presents a POD of ads in [PodInterstitialActivity].
 *
 * Contract:
 * - MNetSDK must be initialized before rendering; otherwise the render calls
 *   throw [IllegalStateException]. The release and report calls do nothing
 *   in that case.
 */
object MNetRenderer {

    @RestrictTo(LIBRARY_GROUP)
    fun renderBanner(
        context: Context,
        renderRequest: RenderRequest,
        callbacks: MNetAdCallbacks,
    ): View {
        // Reading services first means an uninitialized SDK throws before any cache write or log
        // event happens.
        val bannerRenderer = services.bannerRenderer
        val (widthPx, heightPx) = renderRequest.size
        val adm = renderRequest.adm
        // VAST is tested before mraid.js, so VAST markup that also mentions mraid.js is still
        // VAST. Both tests ignore case, so "<vast version=...>" yields AdType.VAST and renderMode
        // "video".
        val adType = when {
            adm.contains("<VAST", ignoreCase = true) -> AdType.VAST
            adm.contains("mraid.js", ignoreCase = true) -> AdType.MRAID
            else -> AdType.STATIC
        }
        val renderMode = if (adType == AdType.VAST) "video" else "display"
        // A 320 by 50 size gives "320x50", which serves as the context's cachekey and as the
        // cacheKey for config resolution.
        val slot = "${widthPx}x${heightPx}"

        val renderContext = RenderContext(
            crid = renderRequest.crid,
            sz = slot,
            bdp = renderRequest.bdp,
            placement = "banner",
            format = renderMode,
            bidderId = renderRequest.bidderId,
            reqTid = renderRequest.reqTid,
        )

        // Store under the request's `key` so releaseAd(key) can find it;
        // fall back to a random UUID when it is absent.
        val renderId = renderRequest.key ?: UUID.randomUUID().toString()
        // A second render with the same key replaces the earlier context; the earlier handle is
        // replaced the same way further down.
        bannerRenderer.contextCache[renderId] = renderContext

        // The request event is logged before the factory lookup, so it is sent even when the
        // creative type later proves unsupported.
        bannerRenderer.bridge.logAdEvent(RenderEvent.RENDER_REQUEST, renderContext, emptyMap())

        // Controls and templateId are chosen per placement, render mode, slot size, bidder and
        // configId.
        val resolved = bannerRenderer.adContext.resolveConfig(
            placement = "banner",
            format = renderMode,
            size = slot,
            bidder = renderRequest.bidderId,
            crid = renderRequest.configId,
        )
        val controls = resolved.controls
        val templateId = resolved.templateId
        val config = bannerRenderer.adContext.config
        // landing_page_target is used only when it is a String; a missing value or one of another
        // type falls back to "mnet-browser1".
        val browserConfig = BrowserConfig(
            landingPageTarget = controls["landing_page_target"] as? String ?: "mnet-browser1",
            closeDelayMs = config.browserOffsetTimerMs,
            landingPageJsUrl = config.jsUrls?.landingPage,
        )

        // Info-level log of the config and format choice; the full controls map goes to debug
        // level only.
        MNetLogger.i(
            "BannerRenderer",
            "configId=${renderRequest.configId}; placement=banner format=$renderMode " +
                "bidder=${renderRequest.bidderId}",
        )
        MNetLogger.d("BannerRenderer", "OTA controls: $controls")

        // Passes callbacks to the caller's MNetAdCallbacks with the render context, controls,
        // template and tracking URLs attached; banners are never rewarded.
        val callbackForwarder = CallbackForwarder(
            callbacks,
            renderContext,
            bannerRenderer.bridge,
            controls,
            templateId,
            renderRequest.clickLoggingUrls,
            renderRequest.viewLoggingUrls,
            renderRequest.impPixelUrl,
            false,
        )
        // Shared environment the creative uses for impression tracking, OMID registration as a
        // banner, and friendly obstructions.
        val renderEnv = RenderEnv(
            impressionTracker = bannerRenderer.requestFactory,
            eventLogger = bannerRenderer.bridge,
            renderContext = renderContext,
            adViewJsUrl = bannerRenderer.adContext.config.jsUrls?.adView,
            friendlyObstructions = renderRequest.friendlyObstructions,
            placement = AdFormat.BANNER,
            endCardAvailable = false,
        )
        // factories maps each AdType to a function that builds a fresh factory on each render; a
        // type with no entry throws, and by then the context is already cached and the request
        // logged.
        val creativeFactory = bannerRenderer.factories[adType]?.invoke()
            ?: throw IllegalStateException("unsupported creative type: $adType")
        // Both the resolved controls and the original markup go to the creative, together with the
        // billing URL.
        val renderHandle = creativeFactory.createCreative(
            env = renderEnv,
            context = context,
            adm = renderRequest.adm,
            widthPx = widthPx,
            heightPx = heightPx,
            controls = controls,
            browserConfig = browserConfig,
            callbackForwarder = callbackForwarder,
            burl = renderRequest.burl,
        )
        // The whole handle is kept so releaseAd can run its cleanup; the caller receives only the
        // view.
        bannerRenderer.evictionCache[renderId] = renderHandle
        return renderHandle.view
    }

    /**
     * Renders an interstitial ad and returns the handle the caller presents.
     */
    @RestrictTo(LIBRARY_GROUP)
    fun renderInterstitial(
        context: Context,
        renderRequest: RenderRequest,
        callbacks: MNetAdCallbacks,
    ) = services.interstitialRenderer.render(
        ctx = context,
        request = renderRequest,
        callbacks = callbacks,
    )

    /**
     * Releases the cached state for a single interstitial slot. Symmetric with
     * [releaseAd].
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP)
    fun releaseInterstitial(key: String) {
        // Unlike the render calls, release returns silently when the SDK has not been initialized.
        val services = MNetSDK.getServicesOrNull() ?: return
        services.interstitialRenderer.release(key)
    }

    /**
     * Destroys a banner rendered via [renderBanner]. Symmetric with
     * [releaseInterstitial]; both look up by `key`.
     *
     * Side effects: runs the cached handle's cleanup and fires
     * [RenderEvent.RENDER_UNRENDER]. Unknown or already-released keys are
     * silently ignored — no throw.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP)
    fun releaseAd(key: String) {
        val services = MNetSDK.getServicesOrNull() ?: return
        // The handle is removed even when it has no cleanup function; cleanup runs only when one
        // is present.
        services.bannerRenderer.evictionCache.remove(key)?.cleanup?.invoke()
        // RENDER_UNRENDER fires only if a context was cached, so a repeated or unknown key logs
        // nothing.
        services.bannerRenderer.contextCache.remove(key)?.let { context ->
            services.bannerRenderer.bridge.logAdEvent(RenderEvent.RENDER_UNRENDER, context, emptyMap())
        }
    }

    /**
     * Reports an ad load failure as a [RenderEvent.RENDER_ERROR] event for a
     * banner display ad.
     */
    @JvmStatic
    @RestrictTo(LIBRARY_GROUP)
    fun reportAdLoadFailure(
        crid: String?,
        bdp: Double?,
        width: Int,
        height: Int,
        bidderId: String?,
        errmsg: String,
        reqTid: String? = null,
    ) {
        // Builds a new context instead of reading contextCache, always tagged as a banner display
        // ad. For example, width 300 and height 250 give cachekey "300x250", and the stack extra
        // is sent as null.
        val services = MNetSDK.getServicesOrNull() ?: return
        services.bannerRenderer.bridge.logAdEvent(
            event = RenderEvent.RENDER_ERROR,
            context = RenderContext(
                crid = crid,
                bdp = bdp,
                placement = "banner",
                format = "display",
                sz = "${width}x${height}",
                bidderId = bidderId,
                reqTid = reqTid,
            ),
            extra = mapOf("errmsg" to errmsg, "errstck" to null),
        )
    }

    /** Throws unless [MNetSDK.initialize] has run; surfaces a clear diagnostic for entry-point misuse. */
    private val services
        get() = MNetSDK.getServicesOrNull()
            ?: throw IllegalStateException("MNetSDK not initialized — call MNetSDK.initialize first")

    // --- POD ---

    /**
     * Creates a [PodPreloader] for the ads of a POD.
     *
     * @param slots       Ordered list of ad slots from the POD response.
     * @param isRewarded  True if the POD is rewarded.
     * @param configId    Consumer configId.
     */
    @RestrictTo(LIBRARY_GROUP)
    fun createPodPreloader(
        slots: List<PodResponseParser.PodSlot>,
        isRewarded: Boolean,
        configId: String?,
        reqTid: String? = null,
    ): PodPreloader = PodPreloader(slots, isRewarded, configId, reqTid)

    /**
     * Launches [PodInterstitialActivity] on top of [activity] with all POD
     * slot data stored in [CacheRegistry].
     *
     * @param activity      Activity to launch on top of.
     * @param slots         All POD slots.
     * @param preloader     The preloader whose prepared ads are handed over.
     * @param isRewarded    Selects the rewarded format.
     * @param configId      Used to resolve the POD controls.
     * @param onShown       Fired when the POD is shown.
     * @param onDismissed   Fired when the POD is dismissed or fails to launch.
     * @param onUserEarnedReward Fired when the reward is earned.
     */
    @RestrictTo(LIBRARY_GROUP)
    fun showPodInterstitial(
        activity: Activity,
        slots: List<PodResponseParser.PodSlot>,
        preloader: PodPreloader,
        isRewarded: Boolean,
        configId: String?,
        onShown: () -> Unit,
        onDismissed: () -> Unit,
        onUserEarnedReward: () -> Unit,
    ) {
        // Bundles the three caller hooks so the activity can fire them from the cached payload.
        val callbackSet = CallbackSet({ onShown(); null }, { onDismissed(); null }, { onUserEarnedReward(); null })

        // The lower-case format name serves as the config placement, so rewarded and plain POD
        // shows can resolve to different controls.
        val format = if (isRewarded) AdFormat.REWARDED else AdFormat.INTERSTITIAL
        // POD controls depend only on format and configId; slot size and bidder are passed as
        // null.
        val resolved = services.configManager.resolveConfig(
            placement = format.name.lowercase(),
            format = "pod",
            size = null,
            bidder = null,
            crid = configId,
        )
        val controls = resolved.controls
        val globalConfig = services.configManager.config
        // Same landing-page fallback as the banner path, read from the POD's own controls.
        val browserConfig = BrowserConfig(
            landingPageTarget = controls["landing_page_target"] as? String ?: "mnet-browser1",
            closeDelayMs = globalConfig.browserOffsetTimerMs,
            landingPageJsUrl = globalConfig.jsUrls?.landingPage,
        )

        // Payload handed to PodInterstitialActivity through the cache under POD_ID.
        val cacheKey = UUID.randomUUID().toString()
        // The lambdas read the services getter each time they run, so they check SDK
        // initialization again when the activity calls them.
        val payload = AdPayload(
            slots = slots,
            listener = callbackSet,
            controls = controls,
            isRewarded = isRewarded,
            preloaded = preloader.prepared,
            openCtaUrl = { ctx, url ->
                BrowserRouter.route(browserConfig, ctx, url)
            },
            fireEndCardBeacons = { view, immediateEvents, dwellEvents ->
                if (immediateEvents.isNotEmpty()) services.eventLogger.sendAll(immediateEvents)
                if (dwellEvents.isNotEmpty()) {
                    // Dwell events are sent only after the impression tracker reports success for
                    // the view; immediate events are sent right away.
                    services.impressionTracker.trackWithDefaults(
                        view = view,
                        onImpression = { services.eventLogger.sendAll(dwellEvents) },
                    )
                }
            },
        )
        // Writes to the shared payload map are serialized on CacheRegistry itself.
        synchronized(CacheRegistry.INSTANCE) {
            CacheRegistry.cache[cacheKey] = payload
        }
        // If the launch fails, drop the cached payload and report dismissal before rethrowing.
        try {
            // The activity receives only the random id and finds the payload in CacheRegistry
            // under the "net.almenex.renderer.POD_ID" extra.
            activity.startActivity(
                Intent(activity, PodInterstitialActivity::class.java)
                    .putExtra("net.almenex.renderer.POD_ID", cacheKey),
            )
        } catch (t: Throwable) {
            // Dropping the payload keeps the failed launch from leaving an entry in the registry.
            // onDismissed runs before the rethrow, so the caller sees the dismissal first and then
            // the exception.
            CacheRegistry.INSTANCE.remove(cacheKey)
            onDismissed()
            throw t
        }
    }
}
