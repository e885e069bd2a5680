/*
 * Renders a banner from a RenderRequest and returns the player's view. It sniffs the markup to
 * pick a player factory, builds a RenderContext for event logging, and asks ConfigManager for a
 * template whose controls feed the browser config and the tracking callbacks. The handle and the
 * context are stored under the same id in two caches capped at 50 entries. Their eviction
 * callbacks clean up the handle or log an unrender event. RENDER_REQUEST is logged during render,
 * and RENDER_VIEW only once the player invokes onFirstVisible.
 */
package unnamed

import android.content.Context
import android.view.View
import java.util.UUID
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.logging.MNetLogger

class BannerRenderer(
    private val eventLogger: EventLogger,
    private val configManager: ConfigManager,
    private val impressionTracker: ImpressionTracker2,
) {
    // Caps at 50 in case a publisher never releases a banner; an evicted handle is cleaned up
    // so its resources are not leaked.
    private val handles =
        EvictingCache<String, RenderHandle>(50) { key, handle ->
            MNetLogger.e(
                "BannerRenderer",
                "handles cap=50 reached, evicting $key — publisher likely forgot to release",
            )
            handle.cleanup()
        }
    /**
     * When this cache evicts a context at the cap, it emits a RENDER_UNRENDER event for it, so its
     * event stream still gets closed.
     */
    private val adContexts =
        EvictingCache<String, RenderContext>(50) { key, ctx ->
            MNetLogger.e(
                "BannerRenderer",
                "adContexts cap=50 reached, emitting rendunrender for $key — publisher likely forgot to release",
            )
            eventLogger.logSampledEvent(RenderEventType.RENDER_UNRENDER, ctx, emptyMap())
        }

    // Renderer factory per detected creative type.
    private val creativeFactories: Map<CreativeType3, () -> PlayerFactory> = mapOf(
        CreativeType3.STATIC to { DefaultFactory.instance },
        CreativeType3.MRAID to { MraidFactory.FACTORY },
        CreativeType3.VAST to { ObjectFactory.instance },
    )

    fun render(
        context: Context,
        request: RenderRequest,
        callbacks: MNetAdCallbacks,
    ): View {
        // request.size is destructured into width and height; for example, 320 and 50 give the
        // format string "320x50".
        val (mappedWidth, mappedHeight) = request.size
        val adSize = "${mappedWidth}x${mappedHeight}"

        // Detect creative type from ADM — VAST and MRAID need different renderers.
        val detectedCreativeType =
            when {
                // Order matters: VAST is checked first, so markup containing both "<VAST" and
                // "mraid.js" is treated as VAST.
                request.adm.contains("<VAST", ignoreCase = true) -> CreativeType3.VAST
                request.adm.contains("mraid.js", ignoreCase = true) -> CreativeType3.MRAID
                else -> CreativeType3.STATIC
            }
        // Only VAST reports "video"; MRAID and static markup both report "display", for logging
        // and for template selection alike.
        val creativeType = if (detectedCreativeType == CreativeType3.VAST) "video" else "display"

        val context2 =
            RenderContext(
                crid = request.crid,
                format = adSize,
                bdp = request.bdp,
                placement = "banner",
                creative_type = creativeType,
                bidder_id = request.bidderId,
            )

        // Both caches are keyed by this id, and a keyless request gets a random UUID, so each
        // keyless call gets its own entries.
        val adId = request.key ?: UUID.randomUUID().toString()
        adContexts.put(adId, context2)

        // Logged before template selection and player creation, so the request is recorded even if
        // a later step throws.
        eventLogger.logSampledEvent(RenderEventType.RENDER_REQUEST, context2, emptyMap())

        val template = configManager.selectTemplate(
            placement = "banner",
            format = creativeType,
            format_size = adSize,
            bidderId = request.bidderId,
            configId = request.configId,
        )
        val controls = template.controls
        val templateId = template.templateId

        // landing_page_target from controls, else the default browser
        val browserConfig = BrowserConfig(
            landingPageTarget =
                controls["landing_page_target"] as? String
                    ?: "mnet-browser1",
            browserOffsetTimerMs = configManager.config.browserOffsetTimerMs,
            primaryJsovUrl = configManager.config.jsUrls?.landingPage,
        )

        MNetLogger.i(
            "BannerRenderer",
            "configId=${request.configId}; placement=banner format=$creativeType bidder=${request.bidderId}",
        )

        MNetLogger.d("BannerRenderer", "OTA controls: $controls")

        // Wrap callbacks before passing them to the renderer.
        val trackingCallbacks =
            TrackingAdCallbacks(
                delegate = callbacks,
                baseCtx = context2,
                eventLogger = eventLogger,
                otaControls = controls,
                templateId = templateId,
                clickLoggingUrls = request.clickLoggingUrls,
                false,
            )

        // Shares the same tracker, logger and RenderContext, so player-side events carry the same
        // crid, format and bidder fields.
        val creativeEnv =
            RenderEnv(
                impressionTracker = impressionTracker,
                eventLogger = eventLogger,
                baseCtx = context2,
                adViewScriptUrl = configManager.config.jsUrls?.adView,
                friendlyObstructions = request.friendlyObstructions,
                adFormat = AdFormat.BANNER,
                false,
            )

        // Each factory lambda is invoked per render to get the PlayerFactory; a type with no entry
        // throws IllegalStateException.
        val renderer =
            creativeFactories[detectedCreativeType]?.invoke()
                ?: throw IllegalStateException("unsupported creative type: $detectedCreativeType")

        // onFirstVisible defers the RENDER_VIEW event and the view URLs until the player invokes
        // it; the handle is cached only after createPlayer returns.
        val handle =
            renderer.createPlayer(
                env = creativeEnv,
                ctx = context,
                adm = request.adm,
                width = mappedWidth,
                height = mappedHeight,
                otaControls = controls,
                browserConfig = browserConfig,
                callbacks = trackingCallbacks,
                burlUrl = request.burl,
                onFirstVisible = { logRenderView(context2, request) },
            )
        handles.put(adId, handle)
        return handle.view
    }

    /**
     * Sends the sampled RENDER_VIEW event first, then fires the request's view logging URLs.
     */
    private fun logRenderView(ctx: RenderContext, request: RenderRequest) {
        eventLogger.logSampledEvent(RenderEventType.RENDER_VIEW, ctx, emptyMap())
        eventLogger.fireTrackingUrls(request.viewLoggingUrls)
    }
}
