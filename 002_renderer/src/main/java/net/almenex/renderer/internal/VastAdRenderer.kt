/*
 * Renders a VAST video ad into a full-size black container and keeps playback, tracking and
 * measurement in step with it. createCreative stores placement state, builds a main-thread
 * coroutine scope and returns a handle at once. loadAndPlay then runs in that scope: it loads the
 * XML, picks a player, starts an OMID session, fires load and impression events and finally loads
 * the media. wireControls and setupClickHandling connect the player's state flows, overlay
 * controls, clicks and visibility through flags that their closures share. The container's
 * onCleanup later releases the half-and-half landing, the companion WebView and the OMID session,
 * in that order.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.iab.omid.library.medianet.adsession.AdEvents
import com.iab.omid.library.medianet.adsession.AdSession
import com.iab.omid.library.medianet.adsession.AdSessionConfiguration
import com.iab.omid.library.medianet.adsession.AdSessionContext
import com.iab.omid.library.medianet.adsession.CreativeType
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.medianet.adsession.ImpressionType
import com.iab.omid.library.medianet.adsession.Owner
import com.iab.omid.library.medianet.adsession.Partner
import com.iab.omid.library.medianet.adsession.media.InteractionType
import com.iab.omid.library.medianet.adsession.media.MediaEvents
import com.iab.omid.library.medianet.adsession.media.PlayerState
import com.iab.omid.library.medianet.adsession.media.Position
import com.iab.omid.library.medianet.adsession.media.VastProperties
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.R
import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity
import net.almenex.renderer.logging.MNetLogger

/**
 * Log tags: general renderer messages, OMID session messages, and the scope that sends tracking
 * requests when no render scope exists.
 */
private const val TAG = "VastAdRenderer"
private const val OMSDK_VAST_TAG = "VastOMSDK"
private const val VAST_TRACKER_TAG = "VastTracker"

/**
 * The mutable fields below are overwritten on every createCreative call, so trackEvent and the
 * later callbacks use the values of the most recent call.
 */
internal class VastAdRenderer : CreativeFactory {

    /**
     * True for a BANNER placement; it gates the skip button, the replay button and
     * half-and-half landings.
     */
    var isInline = false
    var isRewarded = false
    /**
     * Set in createCreative; trackEvent reads eventLogger and renderContext, so calling it before
     * createCreative throws UninitializedPropertyAccessException.
     */
    lateinit var impressionTracker: ImpressionTracker
    lateinit var eventLogger: EventLogger
    lateinit var renderContext: RenderContext

    /**
     * Taken from environment.endCardAvailable; when true it counts like a companion in deciding
     * that something follows the video, which enables the skip button and blocks the replay
     * button.
     */
    var endCardAvailable: Boolean = false

    /**
     * Maps the numeric code to a label for the log line only; eventLogger always receives the raw
     * code as evttyp, so an unmapped code is still sent. For example, trackEvent(5) logs
     * "adskipped (evttyp=5)" and sends mapOf("evttyp" to 5).
     */
    fun trackEvent(eventType: Int) {
        val label = when (eventType) {
            1001 -> "adtagstartloading"
            1002 -> "adtagloaded"
            1000 -> "vast_loaded"
            2001 -> "na_media_file"
            1005 -> "adloaded"
            1006 -> "adimpression"
            4 -> "adstarted"
            9 -> "adcomplete"
            6 -> "adfirstquartile"
            7 -> "admidpoint"
            8 -> "adthirdquartile"
            5 -> "adskipped"
            -1 -> "aderror"
            1 -> "adclick"
            0 -> "adviewable"
            1004 -> "addestroyed"
            10000 -> "global_catch"
            else -> "unknown"
        }
        MNetLogger.i(TAG, "▶ Navvy: $label (evttyp=$eventType)")
        eventLogger.logAdEvent(
            RenderEvent.VIDEO_EVENT,
            renderContext,
            mapOf("evttyp" to eventType)
        )
    }

    /**
     * Returns the handle at once while loading goes on in a coroutine, so load failures arrive
     * through callbacks.onAdFailed instead of being thrown here.
     */
    override fun createCreative(
        environment: RenderEnv,
        context: Context,
        vastXml: String,
        widthDp: Int,
        heightDp: Int,
        config: Map<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: CallbackForwarder,
        clickUrl: String?
    ): RenderHandle {
        impressionTracker = environment.impressionTracker
        eventLogger = environment.eventLogger
        renderContext = environment.renderContext
        isInline = environment.placement == AdFormat.BANNER
        val placement = environment.placement
        // True only when the placement equals AdFormat.REWARDED.
        isRewarded = placement == AdFormat.REWARDED
        endCardAvailable = environment.endCardAvailable

        MNetLogger.i(TAG, "Rendering VAST ${widthDp}x${heightDp}")

        // SupervisorJob keeps one failed child, such as a flow collector launched in wireControls,
        // from cancelling the others. The Main dispatcher is needed because every child touches
        // views. LoggingExceptionHandler is installed as the scope's exception handler.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler.Key, TAG)
        )
        // This view is handed to the caller at once; the player view, controls and overlay are
        // added into it later by loadAndPlay and wireControls.
        val container = VastContainerView(context, scope).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        scope.launch {
            loadAndPlay(context, vastXml, widthDp, heightDp, config, browserConfig, callbacks, clickUrl, container, scope)
        }

        // The pause and resume lambdas read container.player at call time, so they do nothing
        // until loadAndPlay has assigned a player.
        return RenderHandle(
            container,
            ContainerCleanup(container),
            { container.player?.pause() },
            { container.player?.play() }
        )
    }

    /**
     * Runs on the main dispatcher and reports at most one outcome: onAdFailed on an early return,
     * or onAdLoaded followed by onAdDisplayed. Its steps build on each other: the OMID session
     * must exist before the loaded event, and the controls must be wired before the media source
     * is loaded.
     */
    suspend fun loadAndPlay(
        context: Context,
        vastXml: String,
        widthDp: Int,
        heightDp: Int,
        config: Map<String, Any?>,
        browserConfig: BrowserConfig,
        callbacks: CallbackForwarder,
        clickUrl: String?,
        container: VastContainerView,
        scope: CoroutineScope
    ) {
        // Walk the wrapper chain to the hosting Activity
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()

        // VastSessionFactory needs an Activity. A context chain with no Activity in it ends here
        // with an UNKNOWN error, before any tracking event is fired.
        if (activity == null) {
            MNetLogger.e(TAG, "No Activity context for VAST")
            callbacks.onAdFailed(
                MNetAdError(MNetAdError.Code.UNKNOWN, "VAST requires Activity context")
            )
            return
        }

        // Logs adtagstartloading before the load so it is sent even when the load fails.
        trackEvent(1001)

        // The load has three outcomes. WrappedResult carries the processed ad. DoneResult means no
        // compatible media file and fires na_media_file with VAST_NO_MEDIA_FILE. SkipResult fires
        // aderror with VAST_PARSE_ERROR.
        val cache = VastSessionFactory.createSession(activity)
        val processed = when (val result = cache.load(vastXml)) {
            is WrappedResult -> result.outcome
            is DoneResult -> {
                MNetLogger.e(TAG, "VAST load failed: no compatible media file")
                trackEvent(2001)
                callbacks.onAdFailed(
                    MNetAdError(MNetAdError.Code.VAST_NO_MEDIA_FILE, "VAST: no compatible media file")
                )
                return
            }
            is SkipResult -> {
                MNetLogger.e(TAG, "VAST load failed: no playable ad")
                trackEvent(-1)
                callbacks.onAdFailed(
                    MNetAdError(MNetAdError.Code.VAST_PARSE_ERROR, "VAST: no playable ad found")
                )
                return
            }
        }
        val ad = processed.ad

        MNetLogger.i(TAG, "VAST loaded: companion=${processed.companion != null}, skip=${ad.skipOffset != null}, impressions=${processed.impressionUrls.size}")
        // vast_loaded is sent before adtagloaded.
        trackEvent(1000)
        trackEvent(1002)
        // Stays null until wireControls hands setupClickHandling's click handler back through
        // setCtaClick. Until then, and for ads with no click-through URL, a CTA tap on the overlay
        // does nothing.
        var onCtaClick: (() -> Unit)? = null

        val overlay = AdOverlayLayout(context, config, isInline) {
            onCtaClick?.invoke()
        }
        // HLS is detected from the URL path only, ignoring query and fragment
        val mediaFile: String? = ad.networkMediaResource
        // Only the path is lowercased and tested. For example, "a/b.M3U8?x=1#f" becomes "a/b.m3u8"
        // and counts as HLS, while "a/b.mp4" does not; a null or blank URL is never HLS.
        val isHls = if (mediaFile != null && !mediaFile.isBlank()) {
            val path = mediaFile.substringBefore('?').substringBefore('#').lowercase()
            path.endsWith(".m3u8")
        } else {
            false
        }

        // If constructing the ExoPlayer-based player throws any Throwable, the MediaPlayer-based
        // player is used instead, so HLS never fails at this step.
        val player: VideoPlayer = if (isHls) {
            MNetLogger.i("VideoPlayerFactory", "HLS URL detected — using shaded ExoPlayer ($mediaFile)")
            try {
                ExoPlayerVideoPlayer(context)
            } catch (t: Throwable) {
                MNetLogger.e("VideoPlayerFactory", "ExoPlayer construction failed, falling back to MediaPlayer: ${t.message}")
                MediaPlayerVideoPlayer(context)
            }
        } else {
            MNetLogger.i("VideoPlayerFactory", "Progressive URL — using MediaPlayer ($mediaFile)")
            MediaPlayerVideoPlayer(context)
        }
        // Assigned on the container so the handle's pause and resume, the replay button and
        // onVideoEnded can all reach the player.
        container.player = player

        // Needs both a parsed companion and companion_enabled set to true; a missing or
        // non-Boolean flag counts as false.
        val hasCompanion = processed.companion != null && (config["companion_enabled"] as? Boolean ?: false)
        // close_after_finish must be present as a Boolean, or the cast throws. For example,
        // close_after_finish=false with no companion but endCardAvailable=true gives true.
        val showCompanionAfterVideo = !(config["close_after_finish"] as Boolean) && (hasCompanion || endCardAvailable)
        // Uses the same condition as showSkipButton in wireControls, so OMID reports skippable
        // media only when a skip button can be shown. An OffsetMillis of 5000 gives 5.0f; any
        // other parse result gives null.
        val skipOffsetSec = if ((config["skip_button_enabled"] as Boolean) && (!isInline || showCompanionAfterVideo || isRewarded)) {
            (AdConfigParser2.parseSkipOffset(config) as? OffsetMillis)?.let { it.millis / 1000f }
        } else null

        val verifications = processed.verifications
        // Holds the OMID session, its event objects and the once-only flags (started, onLoaded,
        // impressionReported, skipReported) that guard each OMID call.
        val measurer = OmidAdMeasurer(context, verifications, skipOffsetSec)
        // Shared state for every later step. Its mutable fields (videoEnded, halfAndHalfOpen,
        // onRelease, companionView, replayButton and others) are written by the handlers below.
        val wiring = AdRenderContext(
            context,
            container,
            overlay,
            browserConfig,
            callbacks,
            widthDp,
            heightDp,
            scope,
            clickUrl,
            config["close_after_finish"] as Boolean,
            hasCompanion
        )

        // Releases the half-and-half landing first so the ad view is restored before anything is
        // torn down. It then destroys the companion WebView and finishes the OMID session. The
        // measurer's fields are nulled even when finish throws, so later OMID calls made through
        // ?. do nothing.
        container.onCleanup = {
            wiring.onRelease?.invoke()
            wiring.onRelease = null
            val companionView = wiring.companionView
            if (companionView != null) {
                // The WebView is taken out of its parent before destroy, so the companion view no
                // longer holds a destroyed child.
                val webView = companionView.webView
                if (webView != null) {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.destroy()
                }
                companionView.webView = null
            }
            val session = measurer.adSession
            val hadSession = session != null
            if (session != null) {
                // A failing finish is logged and reported but not rethrown, so the rest of the
                // cleanup and the addestroyed event still run.
                try {
                    session.finish()
                } catch (t: Throwable) {
                    ExceptionLogger.logError(t, StringBuilder("session.finish failed: "), MNetLogger, OMSDK_VAST_TAG)
                    runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.finish") }
                }
            }
            measurer.adSession = null
            measurer.adEvents = null
            measurer.mediaEvents = null
            if (hadSession) {
                MNetLogger.i(OMSDK_VAST_TAG, "session.finish() called, VAST AdSession released")
            }
            trackEvent(1004)
        }

        // "on" = sound, "muted" = silent, absent = last stored preference
        val isMuted = when (config["audio_state"] as? String) {
            "on"    -> false
            "muted" -> true
            else    -> context.applicationContext
                            .getSharedPreferences("mnet_renderer_config", Context.MODE_PRIVATE)
                            .getBoolean("vast_audio_muted", false)
        }

        // The player view goes beneath the overlay
        val playerView = player.view
        // Index 0 puts the player beneath the controls and overlay that wireControls adds later; a
        // player without a view simply adds nothing.
        if (playerView != null) {
            playerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
            container.addView(playerView, 0)
        }

        // The compareAndSet on started ensures that at most one AdSession is ever created for this
        // measurer, even if this block is reached again.
        if (!OmidScriptLoader.loaded) {
            MNetLogger.i(OMSDK_VAST_TAG, "start skipped: OMID not active")
        } else if (!measurer.sessionStarted.compareAndSet(false, true)) {
            MNetLogger.i(OMSDK_VAST_TAG, "start skipped: already started")
        } else {
            try {
                val resources = measurer.buildVerificationResources()
                MNetLogger.i(
                    OMSDK_VAST_TAG,
                    "build VerificationScriptResource list: dsp count=${verifications.size}, dsp vendors=${verifications.map { it.first }}; final resources=${resources.size}"
                )
                val partner = Partner.createPartner("Examplecorp", MNetSDK.VERSION)
                val measurerContext = measurer.context
                // A native session context; the service and session scripts are joined with a
                // newline and a semicolon so they form one script.
                val sessionContext = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    "${OmidScriptLoader.loadOmsdkScript(measurerContext)}\n;${OmidScriptLoader.loadOmidVerificationScript(measurerContext)}",
                    resources,
                    null,
                    null
                )
                // The arguments are a video creative, a viewable impression type, native ownership
                // of both impression and media events, and no isolation of verification scripts.
                val session = AdSession.createAdSession(
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.VIEWABLE,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                    ),
                    sessionContext
                )
                // The ad view is registered and AdEvents and MediaEvents are created before start,
                // because OMID accepts MediaEvents only before the session starts.
                session.registerAdView(container)
                measurer.adSession = session
                measurer.adEvents = AdEvents.createAdEvents(session)
                measurer.mediaEvents = MediaEvents.createMediaEvents(session)
                session.start()
                MNetLogger.i(
                    OMSDK_VAST_TAG,
                    "VAST AdSession started — ${resources.size} verification script(s) attached, skipOffsetSec=${measurer.skipOffsetSec ?: "none"}"
                )
            } catch (t: Throwable) {
                // On any failure all three references are cleared, so every later OMID step sees a
                // null session and skips itself.
                ExceptionLogger.logError(t, StringBuilder("VAST OMID start failed: "), MNetLogger, OMSDK_VAST_TAG)
                runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.start") }
                measurer.adSession = null
                measurer.adEvents = null
                measurer.mediaEvents = null
            }
        }

        // Overlay views that stay on top of the video
        val videoTrackingUrls = ArrayList<View>()
        // Fills videoTrackingUrls with the controls and overlay views, and sets onCtaClick through
        // the callback.
        wireControls(wiring, player, processed, config, isMuted, measurer, videoTrackingUrls) { fn ->
            onCtaClick = fn
        }

        // Fires AdEvents.loaded at most once. An offset of 5f, for example, gives skippable
        // properties with offset 5, autoplay and STANDALONE position; a null or zero offset gives
        // non-skippable properties.
        if (measurer.onLoaded.compareAndSet(false, true)) {
            if (measurer.adEvents == null) {
                MNetLogger.i(OMSDK_VAST_TAG, "onLoaded skipped: AdSession not initialized")
            } else {
                try {
                    val offset = measurer.skipOffsetSec
                    val properties = if (offset != null && offset > 0f) {
                        VastProperties.createVastPropertiesForSkippableMedia(offset, true, Position.STANDALONE)
                    } else {
                        VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
                    }
                    measurer.adEvents?.loaded(properties)
                    val currentOffset = measurer.skipOffsetSec
                    val skippable = currentOffset != null && currentOffset > 0f
                    MNetLogger.i(OMSDK_VAST_TAG, "AdEvents.loaded(VastProperties) fired (skippable=$skippable)")
                } catch (t: Throwable) {
                    ExceptionLogger.logError(t, StringBuilder("onLoaded failed: "), MNetLogger, OMSDK_VAST_TAG)
                    runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.onLoaded") }
                }
            }
        }

        // adloaded and onAdLoaded are sent only after the controls are wired and the OMID loaded
        // event has been attempted.
        trackEvent(1005)
        callbacks.onAdLoaded()

        // Reads the StateFlow's current value on each call, so the trackers see live playback
        // state.
        val playIsPlaying = { player.isPlaying.value }
        // The first tracker covers the container alone and drives adviewable and onAdViewable. The
        // second also receives the controls and overlay views and drives the OMID impression,
        // which impressionReported limits to once.
        impressionTracker.trackWithDefaults(
            container,
            isActive = playIsPlaying,
            onImpression = {
                trackEvent(0)
                callbacks.onAdViewable()
            }
        )
        impressionTracker.trackWithDefaults(
            container,
            trackedViews = videoTrackingUrls,
            isActive = playIsPlaying,
            onImpression = {
                if (measurer.impressionFired.compareAndSet(false, true)) {
                    val events = measurer.adEvents
                    if (events == null) {
                        MNetLogger.i(OMSDK_VAST_TAG, "onImpression skipped: AdSession not initialized")
                    } else {
                        try {
                            events.impressionOccurred()
                            MNetLogger.i(OMSDK_VAST_TAG, "impressionOccurred fired (OMID)")
                        } catch (t: Throwable) {
                            ExceptionLogger.logError(t, StringBuilder("onImpression failed: "), MNetLogger, OMSDK_VAST_TAG)
                            runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.onImpression") }
                        }
                    }
                }
            }
        )

        // Mute is applied and the cached file recorded on the container before the source is
        // loaded.
        player.setMuted(isMuted)
        container.cachedMediaFile = ad.localMediaResource
        // HLS streams from the playlist URL; progressive media plays from the cached file
        val videoSourceToLoad = if (ad.networkMediaResource.substringBefore('?').substringBefore('#').lowercase().endsWith(".m3u8")) {
            ad.networkMediaResource
        } else {
            ad.localMediaResource.absolutePath
        }
        player.loadSource(videoSourceToLoad)
        // Sent right after loadSource is called, not when the first frame is shown.
        callbacks.onAdDisplayed()
    }

    /**
     * Builds the trackers, the overlay controls and the flow collectors for one ad. The local
     * flags pausedByUser, playbackFinished and startTracked live in closures shared by the skip,
     * toggle, visibility, replay and click handlers.
     */
    private fun wireControls(
        wiring: AdRenderContext,
        player: VideoPlayer,
        processed: WrappedOutcome,
        config: Map<String, Any?>,
        isMuted: Boolean,
        measurer: OmidAdMeasurer,
        videoTrackingUrls: ArrayList<View>,
        setCtaClick: (() -> Unit) -> Unit
    ) {
        val ad = processed.ad

        // Tracking requests use the render scope when there is one, and otherwise a separate IO
        // scope whose failures are handled under VAST_TRACKER_TAG.
        val reporter = TrackingSender(
            wiring.scope ?: CoroutineScope(
                SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler.Key, VAST_TRACKER_TAG)
            )
        )
        val tracking = ad.tracking
        // Bundles the ad's tracking URL lists with the reporter. Later steps read lists such as
        // muteUrls, skipUrls and clickTrackingUrls from it and fire them through vt.tracker.
        val vt = ProgressTracker(
            tracking.clickUrls,
            tracking.startUrls,
            tracking.creativeViewUrls,
            tracking.firstQuartileUrls,
            tracking.midpointUrls,
            tracking.thirdQuartileUrls,
            tracking.completeUrls,
            tracking.playerExpandUrls,
            tracking.playerCollapseUrls,
            tracking.pauseUrls,
            tracking.resumeUrls,
            tracking.skipUrls,
            tracking.progressEvents,
            tracking.muteUrls,
            tracking.unmuteUrls,
            reporter
        )

        val companionAd = processed.companion
        // The companion view is built at once but shown only by onVideoEnded; its clicks report
        // onAdClicked and open the URL in the browser.
        if (wiring.hasCompanion && companionAd != null) {
            wiring.companionView = CompanionView(wiring.context, companionAd, wiring.scope, reporter) { url ->
                wiring.callbacks.onAdClicked()
                BrowserRouter.route(wiring.browserConfig, wiring.context, url)
            }
        }

        // pausedByUser keeps the visibility handler from resuming playback; playbackFinished
        // blocks taps and resumes; startTracked is read and set by VastPlaybackHandler.
        var startTracked = false
        var pausedByUser = false
        var playbackFinished = false

        val parsedSkipOffset = AdConfigParser2.parseSkipOffset(config)
        // Records the user's intent along with the play or pause call, so visibility changes
        // respect a user pause.
        val togglePlay = { play: Boolean ->
            if (play) {
                MNetLogger.i(TAG, "▶ user play — resuming")
                pausedByUser = false
                player.play()
            } else {
                MNetLogger.i(TAG, "▶ user pause — paused by user")
                pausedByUser = true
                player.pause()
            }
        }

        // Same test as showCompanionAfterVideo in loadAndPlay, computed from the values stored in
        // wiring.
        val shouldShowCompanion = !wiring.closeAfterFinishEnabled &&
            (wiring.hasCompanion || endCardAvailable)

        // Same condition as skipOffsetSec: full-screen, followed by a companion or end card, or
        // rewarded. skip_button_enabled must be present as a Boolean.
        val showSkipButton = (config["skip_button_enabled"] as Boolean) && (!isInline || shouldShowCompanion || isRewarded)
        wiring.showSkipButton = showSkipButton

        // Declared lateinit so the skip lambda can refer to the controls that are being
        // constructed in the same expression.
        lateinit var playerControls: VideoOverlayView

        playerControls = VideoOverlayView(
            wiring.context,
            parsedSkipOffset,
            config,
            isInline,
            isMuted,
            { muted: Boolean ->
                player.setMuted(muted)
                MuteSettings.setVastAudioMuted(wiring.context, muted)
                // OMID receives volume 0 when muted and 1 when unmuted; the coercion keeps it
                // within the 0 to 1 range.
                val volume = if (muted) 0f else 1f
                try {
                    measurer.mediaEvents?.volumeChange(volume.coerceIn(0f, 1f))
                } catch (t: Throwable) {
                    ExceptionLogger.logError(t, StringBuilder("volumeChange failed: "), MNetLogger, OMSDK_VAST_TAG)
                    runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.volumeChange") }
                }
                if (muted) {
                    MNetLogger.i(TAG, "▶ mute — user muted the ad audio")
                    val position = currentPosition(player)
                    val muteUrls = vt.muteUrls
                    if (muteUrls != null) {
                        // Mute and unmute trackers fire on every toggle, with the current position
                        // and the media URL.
                        vt.eventReporter.sendTrackingUrls(muteUrls, null, position, ad.networkMediaResource)
                    }
                } else {
                    MNetLogger.i(TAG, "▶ unmute — user unmuted the ad audio")
                    val position = currentPosition(player)
                    val unmuteUrls = vt.unmuteUrls
                    if (unmuteUrls != null) {
                        vt.eventReporter.sendTrackingUrls(unmuteUrls, null, position, ad.networkMediaResource)
                    }
                }
            },
            {
                // Skip is ignored once the video has ended. It sends adskipped, the OMID skipped
                // event at most once, and the skip trackers. It then marks playback as paused by
                // the user and finished so visibility changes cannot restart it, hides the
                // play/pause button, and runs the end-of-video flow.
                if (!wiring.videoEnded) {
                    MNetLogger.i(TAG, "▶ skip — user skipped the ad")
                    trackEvent(5)
                    if (measurer.skipReported.compareAndSet(false, true)) {
                        try {
                            measurer.mediaEvents?.skipped()
                        } catch (t: Throwable) {
                            ExceptionLogger.logError(t, StringBuilder("skipped failed: "), MNetLogger, OMSDK_VAST_TAG)
                            runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.skipped") }
                        }
                    }
                    val position = currentPosition(player)
                    val skipUrls = vt.skipUrls
                    if (skipUrls != null) {
                        vt.eventReporter.sendTrackingUrls(skipUrls, null, position, ad.networkMediaResource)
                    }
                    player.pause()
                    pausedByUser = true
                    playbackFinished = true
                    val controls = playerControls
                    val button = controls.playPauseButton
                    if (button != null) {
                        button.visibility = View.GONE
                        controls.hideRunnable?.let { controls.removeCallbacks(it) }
                        controls.hideRunnable = null
                    }
                    onVideoEnded(wiring)
                }
            },
            togglePlay,
            showSkipButton,
            AdConfigParser2.isCtaClickable(config, ad),
            isRewarded && !shouldShowCompanion,
            { remainingSeconds: Int -> wiring.callbacks.onVideoUnlockCountdown(remainingSeconds) }
        )
        playerControls.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The controls sit above the player view and the overlay above the controls, which matches
        // the stacking used again in onVideoEnded.
        wiring.container.addView(playerControls)
        wiring.container.addView(wiring.overlay)

        // Registered as friendly obstructions so OMID does not count the controls and overlay as
        // covering the ad.
        measurer.addObstruction(playerControls, FriendlyObstructionPurpose.VIDEO_CONTROLS, "vast controls")
        measurer.addObstruction(wiring.overlay, FriendlyObstructionPurpose.OTHER, "ad overlay")
        videoTrackingUrls.add(playerControls)
        videoTrackingUrls.add(wiring.overlay)

        // A mutable int starting at -1, shared with VastProgressHandler.
        val skippedAtPositionRef = Ref.IntRef().apply { element = -1 }

        // The collectors run in the render scope, so they stop when that scope is cancelled.
        // VastProgressHandler gets a callback that sets playbackFinished.
        player.progressState.onEach(
            VastProgressHandler(vt, ad, playerControls, wiring, skippedAtPositionRef, this, player, measurer, { playbackFinished = true }, null) as suspend (PlaybackState?) -> Unit
        ).launchIn(wiring.scope)

        player.isPlaying.onEach(
            VastPlaybackHandler(playerControls, Ref.BooleanRef(), vt, this, player, processed, measurer, wiring, { startTracked }, { startTracked = true }, reporter)::onPlayingChanged
        ).launchIn(wiring.scope)

        // Launched once with the ad's declared duration in milliseconds.
        wiring.scope.launch { PdtimeReportJob(player, wiring, ad.vastLoadStartedAtElapsedMillis, this@VastAdRenderer).run() }

        val callbacks = wiring.callbacks
        // Player errors are handled by VastErrorReporter with the reporter, the processed ad and the
        // callbacks.
        player.errors.onEach(VastErrorReporter(this, reporter, processed, callbacks)::report).launchIn(wiring.scope)

        // The handler is null unless half-and-half is enabled for a full-screen, non-rewarded ad.
        // setupClickHandling falls back to the browser when it is null.
        wiring.halfAndHalfHandler = createHalfAndHalfHandler(
            wiring,
            config,
            player,
            vt,
            measurer,
            ad,
            { playbackFinished },
            { pausedByUser = it }
        )

        setupClickHandling(ad, wiring, vt, player, config, measurer, playerControls, { playbackFinished }, setCtaClick, togglePlay)

        // Pause when the ad leaves the screen; resume unless the user paused or playback ended
        val onVisibilityChanged = { visible: Boolean ->
            if (!visible) {
                player.pause()
            } else if (!pausedByUser && !playbackFinished) {
                player.play()
            }
        }
        // Stored on wiring so other code can apply the same pause and resume rule.
        wiring.onVisibilityChanged = onVisibilityChanged

        // VisibleHandler also gets visibilityLocked and records each visibility change in
        // wiring.isVisible before calling onVisibilityChanged.
        wiring.container.visibleFlow.onEach(
            VisibleHandler({ wiring.visibilityLocked }, { visible: Boolean -> wiring.isVisible = visible }, onVisibilityChanged)
        ).launchIn(wiring.scope)

        // Replay clears both flags so visibility resumes and taps work again after the replay
        // button restarts the video.
        wiring.onReplay = {
            playbackFinished = false
            pausedByUser = false
        }
    }

    /**
     * Picks the container's tap behaviour. If the CTA is clickable and there is a click-through
     * URL, a tap opens it. If the CTA is not clickable and the play/pause button is enabled, a tap
     * shows or hides that button. Otherwise a tap toggles playback. The CTA handler is always
     * handed to the overlay when a click-through URL exists, whether or not the CTA is clickable.
     */
    private fun setupClickHandling(
        ad: RenderLinear,
        wiring: AdRenderContext,
        vt: ProgressTracker,
        player: VideoPlayer,
        config: Map<String, Any?>,
        measurer: OmidAdMeasurer,
        playerControls: VideoOverlayView,
        isFinished: () -> Boolean,
        setCtaClick: (() -> Unit) -> Unit,
        togglePlay: (Boolean) -> Unit
    ) {
        val isCtaClickable = AdConfigParser2.isCtaClickable(config, ad)
        // play_pause_button_enabled must be present as a Boolean, or the cast throws.
        val showPlayPause = config["play_pause_button_enabled"] as Boolean
        val clickThroughUrl = ad.clickThroughUrl
        if (clickThroughUrl != null) {
            val ctaHandler = {
                if (wiring.halfAndHalfOpen) {
                    MNetLogger.d(TAG, "▶ click — half-and-half already open, ignoring repeat tap")
                } else {
                    MNetLogger.i(TAG, "▶ click — ad clicked, opening: $clickThroughUrl")
                    trackEvent(1)
                    try {
                        measurer.mediaEvents?.adUserInteraction(InteractionType.CLICK)
                    } catch (t: Throwable) {
                        ExceptionLogger.logError(t, StringBuilder("adUserInteraction(CLICK) failed: "), MNetLogger, OMSDK_VAST_TAG)
                        runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.adUserInteraction(CLICK)") }
                    }
                    val position = currentPosition(player)
                    val clickTrackingUrls = vt.clickTrackingUrls
                    if (clickTrackingUrls != null) {
                        vt.eventReporter.sendTrackingUrls(clickTrackingUrls, null, position, ad.networkMediaResource)
                        // Click trackers are cleared after they fire, so they fire once per ad,
                        // while adclick, the OMID interaction and onAdClicked repeat on every
                        // click.
                        vt.clickTrackingUrls = null
                    }
                    wiring.callbacks.onAdClicked()
                    val handler = wiring.halfAndHalfHandler
                    // The browser opens when there is no half-and-half handler or the handler
                    // declines the URL.
                    if (handler == null || !handler(clickThroughUrl)) {
                        BrowserRouter.route(wiring.browserConfig, wiring.context, clickThroughUrl)
                    }
                }
            }
            if (isCtaClickable) {
                wiring.container.setOnClickListener {
                    if (!isFinished()) {
                        ctaHandler()
                    }
                }
            }
            setCtaClick(ctaHandler)
        }

        // The early return keeps the playback-toggle listener below from replacing this one.
        if (!isCtaClickable && showPlayPause) {
            // Tapping the video shows or hides the play/pause button
            wiring.container.setOnClickListener {
                if (!isFinished()) {
                    val button = playerControls.playPauseButton
                    if (button != null && button.visibility == View.VISIBLE) {
                        val visibleButton = playerControls.playPauseButton
                        if (visibleButton != null) {
                            visibleButton.visibility = View.GONE
                            playerControls.hideRunnable?.let { playerControls.removeCallbacks(it) }
                            playerControls.hideRunnable = null
                        }
                    } else {
                        val hiddenButton = playerControls.playPauseButton
                        if (hiddenButton != null) {
                            hiddenButton.visibility = View.VISIBLE
                            playerControls.scheduleAutoHide()
                        }
                    }
                }
            }
            return
        }
        // A tap reads the live playing state: while playing it pauses as a user pause, otherwise
        // it resumes.
        if (!isCtaClickable) {
            wiring.container.setOnClickListener {
                if (!isFinished()) {
                    togglePlay(!player.isPlaying.value)
                }
            }
        }
    }

    /**
     * Returns a click-through handler that opens the URL in HalfAndHalfActivity beside the ad and
     * returns true, or false when it declines. Null means no such handler: hnh_enabled is false or
     * missing, or the ad is inline or rewarded.
     */
    private fun createHalfAndHalfHandler(
        wiring: AdRenderContext,
        config: Map<String, Any?>,
        player: VideoPlayer,
        vt: ProgressTracker,
        measurer: OmidAdMeasurer,
        ad: RenderLinear,
        isFinished: () -> Boolean,
        setPausedByUser: (Boolean) -> Unit
    ): ((String) -> Boolean)? {
        val enabled = config["hnh_enabled"] as? Boolean ?: false
        if (!enabled) {
            return null
        }
        if (!isInline && !isRewarded) {
            // The controller holds the player actions and the state shared by the session hooks:
            // wasPlaying, pausedByLanding and markedPausedByUser.
            val controller = HandoffController(
                { player.isPlaying.value },
                isFinished,
                { player.play() },
                { player.pause() },
                setPausedByUser,
                OverlayCtaToggle(wiring),
                {
                    val position = currentPosition(player)
                    val expandUrls = vt.playerExpandUrls
                    if (expandUrls != null) {
                        vt.eventReporter.sendTrackingUrls(expandUrls, null, position, ad.networkMediaResource)
                    }
                    MNetLogger.i(TAG, "▶ playerExpand — video player grew")
                },
                {
                    val position = currentPosition(player)
                    val collapseUrls = vt.playerCollapseUrls
                    if (collapseUrls != null) {
                        vt.eventReporter.sendTrackingUrls(collapseUrls, null, position, ad.networkMediaResource)
                    }
                    MNetLogger.i(TAG, "▶ playerCollapse — video player shrank")
                },
                { state: HalfAndHalfState ->
                    val playerState = when (state) {
                        HalfAndHalfState.NORMAL -> PlayerState.NORMAL
                        HalfAndHalfState.EXPANDED -> PlayerState.EXPANDED
                        HalfAndHalfState.COLLAPSED -> PlayerState.COLLAPSED
                    }
                    val eventName = "playerStateChange($playerState)"
                    try {
                        measurer.mediaEvents?.playerStateChange(playerState)
                    } catch (t: Throwable) {
                        ExceptionLogger.logError(t, StringBuilder(eventName).append(" failed: "), MNetLogger, OMSDK_VAST_TAG)
                        runCatching { CoroutineHandlers.fallbackHandler?.invoke(t, "VastOMSDKAdMeasurer.$eventName") }
                    }
                }
            )
            // Declines while a landing is already open and for any URL whose scheme is not HTTP
            // after normalization.
            return handler@{ url: String ->
                if (wiring.halfAndHalfOpen) {
                    return@handler false
                }
                val normalizedUrl = BrowserRouter.normalizeUrl(url)
                if (UrlSchemeRouter.classifyScheme(normalizedUrl) != UrlScheme.HTTP) {
                    MNetLogger.i(TAG, "Click-through is not http, half-and-half declines: $normalizedUrl")
                    return@handler false
                }
                // The playing state is captured before the landing starts, so closing the landing
                // can tell whether to resume.
                controller.wasPlaying = controller.isPlaying()

                // Video size from the player, else the slot size, else the creative's declared size
                val width = wiring.width
                val height = wiring.height
                val adWidth = ad.mediaWidthPx
                val adHeight = ad.mediaHeightPx
                // Size fallback: with no player size and a 320x250 slot, 320 to 250 is used; with
                // a zero slot and a 640x360 creative, 640 to 360; with neither, 0 to 0.
                val size = player.playbackState?.takeIf { it.first > 0 && it.second > 0 }
                    ?: if (width > 0 && height > 0) {
                        width to height
                    } else if (adWidth != null && adHeight != null && adWidth > 0 && adHeight > 0) {
                        adWidth to adHeight
                    } else {
                        0 to 0
                    }

                val startHook = HandoffStartCallback(controller)
                val session = HalfAndHalfSession(
                    wiring.container,
                    normalizedUrl,
                    wiring.browserConfig.landingPageJsUrl,
                    size.first,
                    size.second,
                    startHook,
                    HandoffEndReference(controller),
                    {
                        // Once the landing is expanded the CTA is hidden and OMID is told the
                        // player is expanded.
                        wiring.overlay.setCtaVisible(false)
                        controller.setPlayerState(HalfAndHalfState.EXPANDED)
                    },
                    PanelExpandedCallback(controller),
                    OnPanelCollapsedReference(controller),
                    HostPausedReference(controller),
                    HostResumeReference(controller),
                    {
                        // If the landing fails, aderror is sent and the normalized URL opens in
                        // the browser.
                        MNetLogger.e(TAG, "Half-and-half landing failed, falling back to the browser")
                        trackEvent(-1)
                        BrowserRouter.route(wiring.browserConfig, wiring.context, normalizedUrl)
                    },
                    {
                        // On close, the CTA and normal player state are restored and the flags are
                        // cleared. Playback resumes only if it was playing before and was paused
                        // by the user or by the landing, and has not finished. For example,
                        // wasPlaying true with pausedByLanding true resumes playback.
                        wiring.halfAndHalfOpen = false
                        wiring.overlay.setCtaVisible(true)
                        controller.setPlayerState(HalfAndHalfState.NORMAL)
                        val shouldResume = controller.wasPlaying &&
                            (controller.markedPausedByUser || controller.pausedByLanding)
                        controller.pausedByLanding = false
                        if (controller.markedPausedByUser) {
                            controller.markedPausedByUser = false
                            controller.setPausedByUser(false)
                        }
                        controller.wasPlaying = false
                        if (shouldResume && !controller.isFinished()) {
                            controller.resumePlayback()
                        }
                    },
                    { closeButton: View ->
                        measurer.addObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, "half and half close")
                    }
                )

                val context = wiring.context
                val handoffId = wiring.handoffId
                val started: Boolean
                // The handoff needs the ad view to have a ViewGroup parent. Without one, nothing
                // is registered and the handler returns false.
                if (session.viewContainer.view.parent !is ViewGroup) {
                    MNetLogger.e("HalfAndHalfActivity", "Ad view has no parent, cannot hand off")
                    started = false
                } else {
                    // The session is registered under handoffId, the same value put into the
                    // intent extra, before the activity is started.
                    synchronized(ActivityRegistry.INSTANCE) {
                        ActivityRegistry.pendingActivities[handoffId] = session
                    }
                    startHook()
                    started = try {
                        val hostActivity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                            .filterIsInstance<Activity>().firstOrNull()
                        val intent = Intent(context, HalfAndHalfActivity::class.java)
                            .putExtra("net.almenex.renderer.HALF_AND_HALF_ID", handoffId)
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // non-Activity context.
                        if (hostActivity == null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        (hostActivity ?: context).startActivity(intent)
                        true
                    } catch (e: Exception) {
                        MNetLogger.e("HalfAndHalfActivity", "Failed to start half-and-half: ${e.message}")
                        // If the start fails, the registry entry is removed and the session's
                        // failure hook runs.
                        ActivityRegistry.INSTANCE.unregister(handoffId)
                        session.secondaryAction.invoke()
                        false
                    }
                }
                if (started) {
                    wiring.halfAndHalfOpen = true
                    // The release hook, called from the container cleanup, removes the session and
                    // the activity reference under the registry lock. It releases the ad view's holder,
                    // detaches it from a live activity once, and finishes that activity.
                    wiring.onRelease = {
                        val releasedId = wiring.handoffId
                        val activity = synchronized(ActivityRegistry.INSTANCE) {
                            ActivityRegistry.pendingActivities.remove(releasedId)?.viewContainer?.release()
                            ActivityRegistry.activities.remove(releasedId)?.get()
                        }
                        if (activity != null) {
                            val activeSession = activity.session
                            if (activeSession != null && !activity.detached) {
                                activity.detached = true
                                (activeSession.view.parent as? ViewGroup)?.removeView(activeSession.view)
                                activeSession.viewContainer.release()
                                MNetLogger.i("HalfAndHalfActivity", "Publisher released the ad, dropping half-and-half")
                            }
                            activity.finish()
                        }
                    }
                }
                started
            }
        }
        return null
    }

    /**
     * Adds at most one attached replay button. It appears only for full-screen ads with no
     * companion or end card and close_after_finish off, and only while the container is attached.
     */
    fun showReplayButton(wiring: AdRenderContext) {
        val existing = wiring.replayButton
        if (!isInline && !wiring.hasCompanion && !endCardAvailable && !wiring.closeAfterFinishEnabled &&
            wiring.container.isAttachedToWindow && (existing == null || !existing.isAttachedToWindow)
        ) {
            val density = wiring.context.resources.displayMetrics.density
            // At density 2.0 the button is 112 px across with 24 px padding.
            val size = (56f * density).toInt()
            val padding = (12f * density).toInt()
            val button = ImageView(wiring.context)
            button.setImageResource(R.drawable.mnet_ic_replay)
            button.setPadding(padding, padding, padding, padding)
            val background = GradientDrawable()
            background.shape = GradientDrawable.OVAL
            background.setColor(Color.parseColor("#80000000"))
            button.background = background
            val params = FrameLayout.LayoutParams(size, size)
            params.gravity = Gravity.CENTER
            button.layoutParams = params
            // Replay removes the button, resets the shared flags through onReplay, then rewinds
            // and plays.
            button.setOnClickListener {
                wiring.container.removeView(button)
                wiring.replayButton = null
                wiring.onReplay?.invoke()
                wiring.container.player?.stop()
                wiring.container.player?.play()
            }
            wiring.replayButton = button
            wiring.container.addView(button)
        }
    }

    /**
     * Runs its body only once, guarded by videoEnded. When a companion exists, close_after_finish
     * is off and the container is attached, the player is destroyed and replaced by the companion
     * with the overlay on top. The companion's creativeView trackers fire at most once.
     */
    fun onVideoEnded(wiring: AdRenderContext) {
        if (!wiring.videoEnded) {
            wiring.videoEnded = true
            wiring.callbacks.onVideoEnded(wiring.hasCompanion)
            val companion = wiring.companionView
            if (!wiring.closeAfterFinishEnabled && companion != null && wiring.container.isAttachedToWindow) {
                MNetLogger.i(TAG, "▶ companion — showing prepared companion (replaces video after completion/skip)")
                wiring.container.player?.pause()
                wiring.container.player?.destroy()
                // This also removes the controls and overlay, which is why the overlay is added
                // back after the companion.
                wiring.container.removeAllViews()
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                params.gravity = Gravity.CENTER
                companion.layoutParams = params
                wiring.container.addView(companion)
                wiring.container.addView(wiring.overlay)
                if (!companion.creativeViewFired) {
                    companion.creativeViewFired = true
                    if (companion.companion.creativeViewUrls.isNotEmpty()) {
                        companion.tracker.sendTrackingUrls(companion.companion.creativeViewUrls, null, null, null)
                        MNetLogger.d("CompanionView", "Fired creativeView (${companion.companion.creativeViewUrls.size} URLs)")
                    }
                }
            }
        }
    }

    /**
     * Returns the current PlaybackProgress position truncated to Int, or 0 when the progress state
     * holds any other value.
     */
    fun currentPosition(player: VideoPlayer): Int {
        val progress = player.progressState.value as? PlaybackPosition
        if (progress != null) {
            return progress.currentPositionMillis.toInt()
        }
        return 0
    }
}
