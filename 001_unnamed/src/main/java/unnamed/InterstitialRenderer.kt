/*
 * Renders interstitial ads. render classifies the markup as VAST, MRAID or static and records a
 * RenderContext under a key. It then asks ConfigManager for a template whose controls drive
 * browser routing, end cards and click tracking, and hands view creation to the matching
 * PlayerFactory. Player handles and contexts sit in two 8-entry caches under that key. The
 * returned handle's cleanup removes both entries and logs an unrender event, and eviction from
 * either cache does the matching work for ads that were never cleaned up.
 */
package unnamed

import android.content.Context
import java.util.UUID
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.logging.MNetLogger

internal class InterstitialRenderer(
    private val eventLogger: EventLogger,
    private val configManager: ConfigManager,
    private val impressionTracker: ImpressionTracker2
) {
    /**
     * When this 8-entry cache evicts a handle, the callback logs an error and runs the handle's
     * cleanup, so an ad that was never dismissed still releases its player.
     */
    private val renderHandles = LruCache<String, RenderHandle>(8) { k, h ->
        MNetLogger.e(
            "InterstitialRenderer",
            "interstitial handles cap=8 reached, evicting $k — publisher likely forgot to dismiss/destroy"
        )
        h.cleanup()
    }
    /**
     * Evicting a context logs RENDER_UNRENDER for it, as cleanup does, so a request whose handle
     * was never cleaned up still gets its unrender event.
     */
    private val adContexts = LruCache<String, RenderContext>(8) { k, ctx ->
        MNetLogger.e(
            "InterstitialRenderer",
            "interstitial adContexts cap=8 reached, emitting rendunrender for $k"
        )
        eventLogger.logSampledEvent(RenderEventType.RENDER_UNRENDER, ctx, emptyMap())
    }
    /**
     * Values are suppliers, invoked on each render to obtain the PlayerFactory for that creative
     * type.
     */
    private val factoriesByType = mapOf<CreativeType3, () -> PlayerFactory>(
        CreativeType3.STATIC to TypeFactory.instance,
        CreativeType3.MRAID to InstanceFactory.instance,
        CreativeType3.VAST to ControllerFactory.FACTORY
    )

    fun render(
        context: Context,
        request: RenderRequest,
        callbacks: MNetAdCallbacks
    ): InterstitialRenderHandle {
        // Sizes are truncated toward zero, e.g. 320.9 by 480.0 becomes 320 and 480, giving the
        // size string 320x480.
        val (rawWidth, rawHeight) = request.size
        val width = rawWidth.toInt()
        val height = rawHeight.toInt()

        val adm = request.adm
        // VAST is tested first, so markup containing both <VAST and mraid.js counts as video; both
        // checks are case-insensitive substring matches.
        val creativeType = when {
            adm.contains("<VAST", ignoreCase = true) -> CreativeType3.VAST
            adm.contains("mraid.js", ignoreCase = true) -> CreativeType3.MRAID
            else -> CreativeType3.STATIC
        }
        val displayFormat = when (creativeType) {
            CreativeType3.VAST -> "video"
            else -> "display"
        }

        val sizeString = "${width}x${height}"
        val renderContext = RenderContext(
            crid = request.crid,
            sizeString = sizeString,
            bdp = request.bdp,
            placement = "interstitial",
            format = displayFormat,
            bidder = request.bidderId
        )

        // Without a request key, a random UUID keys this render in both caches.
        val renderHandleKey = request.key ?: UUID.randomUUID().toString()
        adContexts.put(renderHandleKey, renderContext)

        // The request event is logged before template lookup and player creation, so it is
        // recorded even if those steps throw.
        eventLogger.logSampledEvent(RenderEventType.RENDER_REQUEST, renderContext, emptyMap())

        val template = configManager.selectTemplate(
            placement = "interstitial",
            format = displayFormat,
            sizeString = sizeString,
            bidderId = request.bidderId,
            configId = request.configId
        )

        val controls = template.controls
        val templateId = template.templateId

        val rendererConfig = configManager.config
        // An absent or non-string landing_page_target falls back to the built-in default target.
        val targetRaw = (controls["landing_page_target"] as? String) ?: "mnet-browser1"
        val browserConfig = BrowserConfig(
            landingPageTarget = targetRaw,
            browserOffsetTimerMs = rendererConfig.browserOffsetTimerMs,
            landingPageJsUrl = rendererConfig.jsUrls?.landingPage
        )

        MNetLogger.i(
            "InterstitialRenderer",
            "configId=${request.configId}; placement=interstitial format=$displayFormat bidder=${request.bidderId}"
        )
        MNetLogger.d("InterstitialRenderer", "OTA controls: $controls")

        // Wraps the publisher callbacks together with the context, controls and template; its
        // displayLogged flag and extras are reused by markDisplayed below.
        val trackingCallbacks = TrackingAdCallbacks(
            delegate = callbacks,
            renderContext = renderContext,
            eventLogger = eventLogger,
            controls = controls,
            templateId = templateId,
            clickLoggingUrls = request.clickLoggingUrls,
            isInterstitial = true
        )

        val ctaUrl = request.defaultEndCard?.ctaUrl
        val endCardKey = if (creativeType == CreativeType3.VAST) "end_card_video_enabled" else "end_card_display_enabled"
        // The control must be Boolean true, not a string, and the CTA URL non-blank; e.g. VAST
        // with end_card_video_enabled true but ctaUrl "" leaves the end card disabled.
        val endCardEnabled = controls[endCardKey] == true &&
            !ctaUrl.isNullOrBlank()

        val endCardHtmlUrl = configManager.config.jsUrls?.adView
        val env = RenderEnv(impressionTracker, eventLogger, renderContext, endCardHtmlUrl, request.friendlyObstructions, AdFormat.INTERSTITIAL, endCardEnabled)

        // Throws for any creative type that has no entry in the map.
        val factory = factoriesByType[creativeType]?.invoke()
            ?: throw IllegalStateException("unsupported creative type: $creativeType")

        // onRenderView logs RENDER_VIEW and pings the request's view logging URLs when the player
        // invokes it.
        val handle = factory.createPlayer(
            env = env,
            context = context,
            adm = request.adm,
            width = width,
            height = height,
            controls = controls,
            browserConfig = browserConfig,
            callbacks = trackingCallbacks,
            burl = request.burl,
            onRenderView = {
                eventLogger.logSampledEvent(RenderEventType.RENDER_VIEW, renderContext, emptyMap())
                eventLogger.pingUrls(request.viewLoggingUrls)
            }
        )

        // The handle is cached only after createPlayer returns, so a throwing factory leaves no
        // handle entry.
        renderHandles.put(renderHandleKey, handle)
        val defaultEndCard = request.defaultEndCard

        return InterstitialRenderHandle(
            view = handle.view,
            key = renderHandleKey,
            cleanup = {
                val id = renderHandleKey
                val h = renderHandles.remove(id)
                h?.cleanup?.invoke()
                val ctx = adContexts.remove(id)
                if (ctx != null) {
                    // remove returns null after an earlier cleanup or eviction, so repeated calls
                    // neither clean the player nor log unrender a second time.
                    eventLogger.logSampledEvent(RenderEventType.RENDER_UNRENDER, ctx, emptyMap())
                }
            },
            pause = handle.pause,
            resume = handle.resume,
            controls = controls,
            isVideo = creativeType == CreativeType3.VAST,
            markDisplayed = {
                if (trackingCallbacks.displayLogged.compareAndSet(false, true)) {
                    // compareAndSet lets only the first caller, on any thread, log RENDER_SUCCESS,
                    // using the tracking callbacks' context and extras.
                    trackingCallbacks.eventLogger.logSampledEvent(RenderEventType.RENDER_SUCCESS, trackingCallbacks.renderContext, trackingCallbacks.extras)
                }
            },
            defaultEndCard = defaultEndCard,
            openCtaUrl = { ctx, url -> BrowserRouter.openUrl(browserConfig, ctx, url) },
            fireEndCardImpression = {
                val viewTrackingUrls = defaultEndCard?.viewTrackingUrls ?: emptyList()
                if (viewTrackingUrls.isNotEmpty()) {
                    // Nothing is pinged when the end card is absent or lists no view tracking
                    // URLs.
                    eventLogger.pingUrls(viewTrackingUrls)
                }
            }
        )
    }
}
