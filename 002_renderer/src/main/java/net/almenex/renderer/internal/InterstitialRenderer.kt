/*
 * Renders interstitial and rewarded creatives. The markup is classified as VAST, MRAID or static,
 * a RenderContext is built for event logging, controls and browser settings are resolved from the
 * config provider, and a per-type factory builds the view. The handle and the context are stored
 * in two capped maps under the same slot key. The returned handle's cleanup lambda calls release
 * with that key, which runs the handle's cleanup and logs an unrender event for the context.
 * Eviction from a full map does the same teardown.
 */
package net.almenex.renderer.internal

import android.content.Context
import java.util.UUID
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.logging.MNetLogger

/**
 * Entry point for interstitial + rewarded ad rendering.
 *
 * Wires up all rendering collaborators and manages the handle/context caches.
 */
internal class InterstitialRenderer(
    private val events: EventLogger,
    private val configProvider: AdConfigManager,
    private val visibilityTracker: ImpressionTracker,
) {

    /**
     * Holds at most 8 live handles. The lambda receives an evicted slot and its handle and runs
     * the handle's cleanup, so a slot that is never released is still torn down.
     */
    private val handles = EvictingLinkedHashMap<RenderHandle>(
        8,
    ) { slot, handle ->
        MNetLogger.e(
            "InterstitialRenderer",
            "interstitial handles cap=8 reached, evicting $slot — publisher likely forgot to dismiss/destroy",
        )
        handle.cleanup.invoke()
    }
    /**
     * Matches handles with the same cap. An evicted context still gets its unrender event, so
     * every logged render request is paired with an unrender.
     */
    private val adContexts = EvictingLinkedHashMap<RenderContext>(
        8,
    ) { slot, ctx ->
        MNetLogger.e(
            "InterstitialRenderer",
            "interstitial adContexts cap=8 reached, emitting rendunrender for $slot",
        )
        events.logAdEvent(RenderEvent.RENDER_UNRENDER, ctx, emptyMap())
    }

    // Built once: the renderer map is fixed for the lifetime of this instance.
    private val renderers: Map<AdType, () -> CreativeFactory> = mapOf(
        AdType.STATIC to { StaticAdRendererFactory.instance() },
        AdType.MRAID to { ObjectFactory.instance() },
        AdType.VAST to { VastAdRendererFactory() },
    )

    /**
     * Renders an interstitial or rewarded ad.
     *
     * Returns an [InterstitialRenderHandle] for the rendered creative.
     */
    fun render(
        ctx: Context,
        request: RenderRequest,
        callbacks: MNetAdCallbacks,
    ): InterstitialRenderHandle {
        val (w, h) = request.size
        val adm = request.adm
        // VAST is tested first, so markup containing both "<VAST" and "mraid.js" renders as VAST.
        // Matching ignores case, so "<vast version=" also counts, and anything else falls back to
        // static.
        val creativeType = when {
            adm.contains("<VAST", ignoreCase = true) -> AdType.VAST
            adm.contains("mraid.js", ignoreCase = true) -> AdType.MRAID
            else -> AdType.STATIC
        }
        // A pod slot reports "pod" even for VAST markup; only non-pod VAST gets "video".
        val renderFormat = when {
            request.podSlot -> "pod"
            creativeType == AdType.VAST -> "video"
            else -> "display"
        }
        // For example, a 320 by 480 request gives "320x480", which is used both in the context and
        // for the config lookup.
        val size = "${w}x${h}"

        val adFormatEnum = if (request.isRewarded) AdFormat.REWARDED else AdFormat.INTERSTITIAL

        val context = RenderContext(
            crid = request.crid,
            sz = size,
            bdp = request.bdp,
            placement = adFormatEnum.name.lowercase(),
            format = renderFormat,
            bidderId = request.bidderId,
            reqTid = request.reqTid,
        )

        // Without a request key each call gets a fresh UUID, so the slot can only be reached
        // through the returned handle's key and cleanup.
        val key = request.key ?: UUID.randomUUID().toString()
        adContexts[key] = context
        events.logAdEvent(RenderEvent.RENDER_REQUEST, context, emptyMap())

        val selected = configProvider.resolveConfig(
            placement = adFormatEnum.name.lowercase(),
            format = renderFormat,
            size = size,
            bidder = request.bidderId,
            crid = request.configId,
        )

        // Pod slots get a copy with the skip button and progress bar turned off; the resolved
        // controls map itself is left unchanged.
        val controls = selected.controls.let { base ->
            if (request.podSlot) {
                base.toMutableMap().also {
                    it["skip_button_enabled"] = false
                    it["progress_bar_enabled"] = false
                }
            } else base
        }
        val templateId = selected.templateId

        val config = configProvider.config
        // A landing_page_target control that is missing or not a String falls back to the built-in
        // target name.
        val browserConfig = BrowserConfig(
            landingPageTarget = (controls["landing_page_target"] as? String) ?: "mnet-browser1",
            closeDelayMs = config.browserOffsetTimerMs,
            landingPageJsUrl = config.jsUrls?.landingPage,
        )

        MNetLogger.i(
            "InterstitialRenderer",
            "configId=${request.configId}; placement=${adFormatEnum.name.lowercase()} format=$renderFormat bidder=${request.bidderId}",
        )
        MNetLogger.d("InterstitialRenderer", "OTA controls: $controls")

        val fwd = CallbackForwarder(
            callbacks,
            context,
            events,
            controls,
            templateId,
            request.clickLoggingUrls,
            request.viewLoggingUrls,
            request.impPixelUrl,
            true,
        )

        val endCard = request.defaultEndCard
        val endCardHtml = endCard?.adm
        // The flag must be a real Boolean true, so a string "true" does not count, and the end
        // card markup must be non-blank. VAST reads the video flag and the other types read the
        // display flag.
        val hasEndCard = when (creativeType) {
            AdType.VAST -> (controls["end_card_video_enabled"] as? Boolean) == true && !endCardHtml.isNullOrBlank()
            else -> (controls["end_card_display_enabled"] as? Boolean) == true && !endCardHtml.isNullOrBlank()
        }

        val env = RenderEnv(
            impressionTracker = visibilityTracker,
            eventLogger = events,
            renderContext = context,
            adViewJsUrl = configProvider.config.jsUrls?.adView,
            friendlyObstructions = request.friendlyObstructions,
            placement = adFormatEnum,
            endCardAvailable = hasEndCard,
        )

        // The lambda is invoked on every call, so each render gets its own factory instance.
        val renderer = renderers[creativeType]?.invoke()
        val handle = when (renderer) {
            null -> error("unsupported creative type: $creativeType")
            else -> renderer.createCreative(
                env, ctx, request.adm, w, h, controls, browserConfig, fwd, request.burl,
            )
        }

        handles[key] = handle
        // The handle's second component is skipped; pause and resume are passed through to the
        // returned handle.
        val (view, _, pause, resume) = handle

        // markDisplayed reports render success through the forwarder. Clicks notify the forwarder before
        // the URL is opened with the same browser settings. End card impression URLs fire at once,
        // view URLs wait for the visibility tracker, and empty URL lists are skipped.
        return InterstitialRenderHandle(
            view = view,
            key = key,
            cleanup = { release(key) },
            pause = pause,
            resume = resume,
            controls = controls,
            isVideo = creativeType == AdType.VAST,
            isRewarded = request.isRewarded,
            markDisplayed = { fwd.reportRenderSuccess() },
            defaultEndCard = endCard,
            openCtaUrl = { clickCtx, url ->
                fwd.onAdClicked()
                BrowserRouter.route(browserConfig, clickCtx, url)
            },
            fireEndCardImpression = { rendered ->
                endCard?.impTrackingUrls?.takeIf { it.isNotEmpty() }?.let { events.sendAll(it) }
                endCard?.viewTrackingUrls?.takeIf { it.isNotEmpty() }?.let {
                    // View tracking URLs go out only when the tracker's callback runs for the
                    // rendered end card view.
                    visibilityTracker.trackWithDefaults(rendered) {
                        events.sendAll(it)
                    }
                }
            },
        )
    }

    /** Releases the creative for [key]; the [InterstitialRenderHandle] calls this via its cleanup lambda. */
    fun release(key: String) {
        // Each entry is removed before it is acted on, so a repeated release finds nothing.
        // Cleanup and the unrender event therefore happen at most once per slot.
        handles.remove(key)?.cleanup?.invoke()
        adContexts.remove(key)?.let { events.logAdEvent(RenderEvent.RENDER_UNRENDER, it, emptyMap()) }
    }
}
