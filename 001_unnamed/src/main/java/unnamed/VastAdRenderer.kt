/*
 * Renders a VAST video ad into a black, full-size container. createPlayer records the environment,
 * builds the container and launches loadVast on a main-thread supervisor scope, then returns a
 * handle whose pause and resume act on whatever player the container holds. loadVast finds an
 * Activity, loads the VAST response and, on success, does the setup in order: it picks a player,
 * works out the skip and mute state, starts an OMID session, calls setupPlayback, fires OMID
 * loaded and starts playback. setupPlayback adds the controls and overlay, starts flow collectors
 * for progress, playing state, errors and view state, and binds the tap handlers. Skip or
 * completion goes through onVideoCompleted, which closes the session at most once and may swap in
 * a companion view, while the container's cleanup hook finishes the OMID session. The tracker,
 * logger and context are lateinit and are set only by createPlayer, so it must run before
 * logVideoEvent or a direct loadVast call.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import com.iab.omid.library.medianet.adsession.media.Position
import com.iab.omid.library.medianet.adsession.media.VastProperties
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger
import kotlin.jvm.internal.Ref

/**
 * Renders VAST video ads: loads the VAST response, builds the player and its controls,
 * and wires up tracking and OMID measurement.
 */
class VastAdRenderer : PlayerFactory {

    /**
     * Taken from the render environment in createPlayer. loadVast uses it for the viewability and
     * impression tracking on the container.
     */
    lateinit var impressionTracker: ImpressionTracker2
    lateinit var eventLogger: EventLogger

    /**
     * True only when the placement is an interstitial. It narrows when skipping is allowed and is
     * passed to the overlay and to the skip controls.
     */
    var interstitial: Boolean = false
    /**
     * Mirrors env.endCardAvailable. For interstitials, either this or a companion ad is needed
     * before the skip button may be enabled.
     */
    var skipAllowed: Boolean = false

    /**
     * Looks up a readable label only for the log line and falls back to "unknown" for unmapped
     * codes, so code 2 logs as unknown. The raw code is always sent as "evttyp" to the sampled
     * event logger, which is why eventLogger and renderContext must already be set.
     */
    fun logVideoEvent(event: Int) {
        val msg = eventLabelMap[event] ?: "unknown"
        MNetLogger.i("VastAdRenderer", "▶ Navvy: $msg (evttyp=$event)")
        eventLogger.logSampledEvent(RenderEventType.VIDEO_EVENT, renderContext, mapOf("evttyp" to event))
    }

    lateinit var renderContext: RenderContext

    /**
     * Keys are the event codes given to logVideoEvent. The companion object constants use the same
     * numbers, so a new constant needs an entry here or it logs as unknown.
     */
    private val eventLabelMap = mapOf(
        1000 to "vast_loaded",
        1001 to "adtagstartloading",
        1002 to "adtagloaded",
        1004 to "addestroyed",
        -1 to "aderror",
        2001 to "na_media_file",
        10000 to "global_catch",
        1005 to "adloaded",
        1006 to "adimpression",
        4 to "adstarted",
        0 to "adviewable",
        1 to "adclick",
        5 to "adskipped",
        6 to "adfirstquartile",
        7 to "admidpoint",
        8 to "adthirdquartile",
        9 to "adcomplete"
    )

    override fun createPlayer(
        env: RenderEnv,
        context: Context,
        adMarkup: String,
        width: Int,
        height: Int,
        controls: LinkedHashMap<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: TrackingAdCallbacks,
        placementId: String?,
        onViewable: (() -> Unit)?
    ): RenderHandle {
        // All three are instance state, so a renderer reused for a second ad overwrites the first
        // ad's tracker, logger and context.
        impressionTracker = env.impressionTracker
        eventLogger = env.eventLogger
        renderContext = env.renderContext
        interstitial = env.placement == AdFormat.INTERSTITIAL
        skipAllowed = env.endCardAvailable
        MNetLogger.i("VastAdRenderer", "Rendering VAST ${width}x${height}")
        // SupervisorJob keeps one failing child, such as a single flow collector, from cancelling
        // the rest. Dispatchers.Main is used because views are built and added on this scope. It
        // becomes the session scope for every collector started in setupPlayback.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "VastAdRenderer")
        )
        // The container starts empty. The player view, controls and overlay are added only after
        // the asynchronous VAST load succeeds.
        val container = VastMediaContainer(context, scope)

        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The player view is centered, so the black background fills any area the video does not
        // cover.
        container.setBackgroundColor(Color.BLACK)

        // Runs asynchronously, so createPlayer returns before the ad is loaded. Success or failure
        // is reported later through the callbacks.
        scope.launch {
            loadVast(
                context,
                adMarkup,
                width,
                height,
                controls,
                browserConfig,
                callbacks,
                placementId,
                onViewable,
                container,
                scope
            )
        }

        // pauseAd and resumeAd read container.player when they are invoked. They do nothing while
        // no player has been assigned yet.
        return RenderHandle(
            container = container,
            reference = CleanupReference(container),
            pauseAd = { pausePlayer(container) },
            resumeAd = { resumePlayer(container) }
        )
    }

    suspend fun loadVast(
        context: Context,
        adTagUrl: String,
        width: Int,
        height: Int,
        controls: Map<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: TrackingAdCallbacks,
        placementId: String?,
        onViewable: (() -> Unit)?,
        container: VastMediaContainer,
        parentScope: CoroutineScope
    ) {
        // Unwraps ContextWrapper layers until it reaches an Activity. An Activity inside a theme
        // wrapper resolves to that Activity; an application context ends the loop with activity
        // still null.
        var ctx = context
        var activity: Activity? = null
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                activity = ctx
                break
            }
            ctx = ctx.baseContext
        }
        // Without an Activity no tracker is created. The ad fails with UNKNOWN before any load
        // event is logged.
        if (activity == null) {
            MNetLogger.e("VastAdRenderer", "No Activity context for VAST")
            callbacks.onAdFailed(MNetAdError(MNetAdError.Code.UNKNOWN, "VAST requires Activity context"))
            return
        }

        logVideoEvent(AD_TAG_START_LOADING)

        val vastTrackerImpl = RendererUtils.createTracker(activity)
        // The result is matched against three states. ErrorState means no compatible media file,
        // IdleState means no playable ad, and AdWrapper carries the parsed ad.
        val result = vastTrackerImpl.load(adTagUrl)

        when (result) {
            is ErrorState -> {
                MNetLogger.e("VastAdRenderer", "VAST load failed: no compatible media file")
                logVideoEvent(NA_MEDIA_FILE)
                callbacks.onAdFailed(
                    MNetAdError(
                        MNetAdError.Code.VAST_NO_MEDIA_FILE,
                        "VAST: no compatible media file"
                    )
                )
            }

            is IdleState -> {
                MNetLogger.e("VastAdRenderer", "VAST load failed: no playable ad")
                logVideoEvent(AD_ERROR)
                callbacks.onAdFailed(
                    MNetAdError(
                        MNetAdError.Code.VAST_PARSE_ERROR,
                        "VAST: no playable ad found"
                    )
                )
            }

            is AdWrapper -> {
                val vastAd = result.ad
                val renderLinear = vastAd.renderLinear

                MNetLogger.i(
                    "VastAdRenderer",
                    "VAST loaded: companion=${vastAd.companionHolder != null}, skip=${renderLinear.skipOffset != null}, impressions=${vastAd.impressionTracking.size}"
                )

                // On success both the VAST-loaded and tag-loaded codes are logged, one after the
                // other.
                logVideoEvent(VAST_LOADED)
                logVideoEvent(AD_TAG_LOADED)

                // Set once the controls are bound; the overlay forwards its CTA taps to it
                var ctaClickHandler: (() -> Unit)? = null
                // The lambda reads ctaClickHandler when a tap happens, not when the overlay is
                // built. CTA taps before bindControls supplies a handler are ignored, and there is
                // never a handler when the ad has no click-through URL.
                val overlay = AdOverlayView(context, controls, interstitial) { ctaClickHandler?.invoke() }

                // HLS (.m3u8) needs ExoPlayer; progressive files play through MediaPlayer
                val mediaUrl = renderLinear.networkMediaResource
                // Query and fragment are removed before the extension check. For example,
                // "media/master.M3U8?t=1#x" becomes "media/master.m3u8" and counts as HLS. A blank
                // URL is treated as progressive.
                val isHls = if (mediaUrl.isNotBlank()) {
                    mediaUrl.substringBefore('?').substringBefore('#').lowercase().endsWith(".m3u8")
                } else {
                    false
                }
                val selectedPlayer: VideoPlayer
                if (isHls) {
                    MNetLogger.i("VideoPlayerFactory", "HLS URL detected — using shaded ExoPlayer ($mediaUrl)")
                    // Any Throwable during ExoPlayer construction, including a missing class,
                    // falls back to MediaPlayer for the same URL.
                    selectedPlayer = try {
                        ExoPlayerVideoPlayer(context)
                    } catch (t: Throwable) {
                        MNetLogger.e(
                            "VideoPlayerFactory",
                            "ExoPlayer construction failed, falling back to MediaPlayer: ${t.message}"
                        )
                        MediaPlayerVideoPlayer(context)
                    }
                } else {
                    MNetLogger.i("VideoPlayerFactory", "Progressive URL — using MediaPlayer ($mediaUrl)")
                    selectedPlayer = MediaPlayerVideoPlayer(context)
                }
                // Assigned before setup continues, because pause, resume, completion and companion
                // swapping all reach the player through the container.
                container.player = selectedPlayer

                val hasCompanion = vastAd.companionHolder != null
                // Needs skip_button_enabled to be true. Interstitials also need a companion or an
                // available end card. For example, an interstitial with the button enabled, no
                // companion and no end card gives false; a non-interstitial with the button
                // enabled gives true.
                val skipAllowed =
                    controls["skip_button_enabled"] as Boolean && (!interstitial || (hasCompanion || this.skipAllowed))
                // Only an absolute offset is kept; any other parsed kind gives null. Disallowing
                // skip also gives null, so the measurer then gets no skip offset.
                val skipOffsetMs = if (skipAllowed)
                    SkipOffsetParser.parseSkipOffset(controls) as? AbsoluteSkipOffset else null
                // Converts milliseconds to seconds, so 5000 ms becomes 5.0f.
                val skipOffsetSeconds: Float? = skipOffsetMs?.millis?.let { it / 1000f }

                val extensionScripts = vastAd.extensions
                // Holds the OMID session objects and the once-only flags shared by start, loaded,
                // impression, skip and cleanup.
                val omidState = VastAdMeasurer(
                    context,
                    extensionScripts,
                    skipOffsetSeconds
                )

                val ctxState = AdSessionState(
                    context = context,
                    container = container,
                    overlay = overlay,
                    browserConfig = browserConfig,
                    callbacks = callbacks,
                    scope = parentScope,
                    placementId = placementId,
                    closeAfterFinish = controls["close_after_finish"] as Boolean
                )

                // The hook is attached before the OMID start below, so a session opened there is
                // finished and released by storeCleanup.
                container.onCleanup = { storeCleanup(ctxState, omidState, this) }

                val audioState = controls["audio_state"] as? String
                // The explicit values "muted" and "on" win. Any other value, including a missing
                // one, falls back to the stored preference, which defaults to unmuted.
                val muted = when (audioState) {
                    "muted" -> true
                    "on" -> false
                    else -> {
                        val prefs = context.applicationContext
                            .getSharedPreferences("mnet_renderer_config", Context.MODE_PRIVATE)
                        prefs.getBoolean("vast_audio_muted", false)
                    }
                }

                // Index 0 places the video beneath the controls and overlay that setupPlayback
                // adds later. If getView returns null, no view is added.
                selectedPlayer.getView()?.let { playerView ->
                    playerView.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    container.addView(playerView, 0)
                }

                // OMID start — attaches the verification scripts and registers the container as the ad view.
                if (!OmidRegistry.active) {
                    MNetLogger.i("VastOMSDK", "start skipped: OMID not active")
                } else if (!omidState.started.compareAndSet(false, true)) {
                    MNetLogger.i("VastOMSDK", "start skipped: already started")
                } else {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        val verificationResources = omidState.toVerificationResources()
                        MNetLogger.i(
                            "VastOMSDK",
                            "build VerificationScriptResource list: dsp count=${extensionScripts.size}, " +
                                "dsp vendors=${extensionScripts.map { it.vendor }}; " +
                                "final resources=${verificationResources.size}"
                        )
                        // Per the OMID library, the two injected scripts are the OM SDK service
                        // script and the client script. They are joined with a newline and a
                        // semicolon so the second begins as a fresh statement.
                        val partner =
                            Partner.createPartner("Medianet", MNetSDK.VERSION)
                        val adContext = AdSessionContext.createNativeAdSessionContext(
                            partner,
                            OmidRegistry.loadOmsdkScript(omidState.context) + "\n;" +
                                OmidRegistry.loadOmidClientScript(omidState.context),
                            verificationResources,
                            null,
                            null
                        )
                        // The ad is a video creative with a viewable impression type. The native
                        // side owns both the impression and the media events, and the last
                        // argument turns off OMID's isolateVerificationScripts.
                        val adSession = AdSession.createAdSession(
                            AdSessionConfiguration.createAdSessionConfiguration(
                                CreativeType.VIDEO,
                                ImpressionType.VIEWABLE,
                                Owner.NATIVE,
                                Owner.NATIVE,
                                false
                            ),
                            adContext
                        )
                        // OMID requires the ad view to be registered, and the event objects to be
                        // created, before start() is called.
                        adSession.registerAdView(container)
                        omidState.adSession = adSession
                        omidState.adEvents = AdEvents.createAdEvents(adSession)
                        omidState.mediaEvents = MediaEvents.createMediaEvents(adSession)
                        adSession.start()
                        MNetLogger.i(
                            "VastOMSDK",
                            "VAST AdSession started — ${verificationResources.size} " +
                                "verification script(s) attached, " +
                                "skipOffsetSec=${omidState.mediaDuration ?: "none"}"
                        )
                    } catch (t: Throwable) {
                        MNetLogger.e("VastOMSDK", "VAST OMID start failed: ${t.message}", t)
                        runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.start") }
                        // AdSession creation failed — clear the OMID references so later calls are no-ops.
                        omidState.adSession = null
                        omidState.adEvents = null
                        omidState.mediaEvents = null
                    }
                }

                val overlayViews = ArrayList<View>()
                // setupPlayback fills overlayViews with the controls and the overlay. That list is
                // later passed to trackImpression.
                setupPlayback(
                    ctxState,
                    selectedPlayer,
                    vastAd,
                    controls,
                    muted,
                    omidState,
                    overlayViews,
                    { handler -> ctaClickHandler = handler }
                )

                // OMID: loaded() with the VAST properties, fired once
                if (omidState.loaded.compareAndSet(false, true)) {
                    // The loaded flag is already consumed even when no session exists, so loaded()
                    // is never sent for this measurer after a failed start.
                    if (omidState.adEvents == null) {
                        MNetLogger.i("VastOMSDK", "onLoaded skipped: AdSession not initialized")
                    } else {
                        @Suppress("TooGenericExceptionCaught")
                        try {
                            val skipOffsetSec = omidState.mediaDuration
                            // A positive mediaDuration selects skippable properties with that
                            // value as the offset, so 5.0 means skippable at 5 s. A null or zero
                            // value selects non-skippable. Both cases use autoplay and a
                            // standalone position.
                            val properties = if (skipOffsetSec != null && skipOffsetSec > 0f) {
                                VastProperties.createVastPropertiesForSkippableMedia(
                                    skipOffsetSec,
                                    true,
                                    Position.STANDALONE
                                )
                            } else {
                                VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
                            }
                            omidState.adEvents?.loaded(properties)
                            val loggedOffset = omidState.mediaDuration
                            val skippable = loggedOffset != null && loggedOffset > 0f
                            MNetLogger.i("VastOMSDK", "AdEvents.loaded(VastProperties) fired (skippable=$skippable)")
                        } catch (t: Throwable) {
                            MNetLogger.e("VastOMSDK", "onLoaded failed: ${t.message}", t)
                            runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.onLoaded") }
                        }
                    }
                }

                // onAdLoaded fires after the controls and OMID loaded are set up, but before the
                // media is loaded into the player.
                logVideoEvent(AD_LOADED)
                callbacks.onAdLoaded()

                // Impression tracking — viewability callback plus the OMID impression gate.
                val isPlayingCheck = { isPlayerPlaying(selectedPlayer) }
                // When viewability is reached, finishWithCallback runs the caller's onViewable and
                // then logs AD_VIEWABLE.
                impressionTracker.trackViewability(
                    container,
                    null,
                    isPlaying = isPlayingCheck,
                    onTracked = { finishWithCallback(onViewable, this) }
                )
                // The OMID impression is sent through fireImpression, whose flag limits it to one
                // per ad.
                impressionTracker.trackImpression(
                    container,
                    null,
                    overlayViews,
                    2000L,
                    isPlayingCheck,
                    { fireImpression(omidState) }
                )

                // Start playback with the resolved mute state
                selectedPlayer.setMuted(muted)
                container.setCachedMediaFile(renderLinear.localMediaResource)
                // HLS URLs are streamed directly; everything else plays from the locally cached file.
                val playLoc = if (mediaUrl
                        .substringBefore('?').substringBefore('#').lowercase().endsWith(".m3u8")
                ) mediaUrl
                else renderLinear.localMediaResource.absolutePath
                // onAdDisplayed is reported right after play() is requested, not when the first
                // frame renders.
                selectedPlayer.loadUrl(playLoc)
                selectedPlayer.play()
                callbacks.onAdDisplayed()
            }
        }
    }

    // ── Shared playback pipeline ──────────────────────────────────────

    fun setupPlayback(
        sessionState: AdSessionState,
        player: VideoPlayer,
        wrapper: VastAd,
        controls: Map<String, Any>,
        muted: Boolean,
        measurer: VastAdMeasurer,
        trackingList: ArrayList<View>,
        onCtaReady: (() -> Unit) -> Unit
    ) {
        // Builds everything for one ad: the tracking URL state, an optional companion, the
        // controls, three player-flow collectors, the tap bindings and a view-state sync. The
        // local flags completed, paused and playbackReported are captured and shared by the
        // lambdas below.
        val linear = wrapper.renderLinear
        // Use session scope if available, fallback to IO + supervisor
        val scope = sessionState.scope ?: CoroutineScope(
            SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "VastTracker")
        )
        // A single dispatcher sends every URL-based tracking event for this ad. It is shared with
        // the companion view and the playback error handler.
        val dispatcher = TrackingUrlDispatcher(scope)
        val linearTracking = linear.tracking
        val tracker = VastTrackingState(
            linearTracking.clickTracking,
            linearTracking.muteTracking,
            linearTracking.unmuteTracking,
            linearTracking.pauseTracking,
            linearTracking.resumeTracking,
            linearTracking.skipTracking,
            linearTracking.startTracking,
            linearTracking.firstQuartileTracking,
            linearTracking.midpointTracking,
            linearTracking.thirdQuartileTracking,
            linearTracking.completeTracking,
            linearTracking.closeTracking,
            linearTracking.progressTracking,
            dispatcher
        )
        // The companion view is built now but shown only later, by onVideoCompleted.
        wrapper.companionHolder?.let { companion ->
            sessionState.currentState = CompanionAdView(
                context = sessionState.context,
                companionAd = companion,
                scope = sessionState.scope,
                vastTracker = dispatcher,
                onClick = { clickUrl -> openClickUrl(sessionState, clickUrl) }
            )
        }

        // completed is set by skip or by the progress tracker and stops container taps from
        // acting. paused records a user pause, and both are read by the view-state sync.
        var completed = false
        var paused = false
        var playbackReported = false
        val skipOffset = SkipOffsetParser.parseSkipOffset(controls)

        // Updates paused together with the player, so the paused flag seen by the view-state sync
        // matches what the user chose.
        val callControlsCb = { playing: Boolean ->
            if (playing) {
                MNetLogger.i("VastAdRenderer", "▶ user play — resuming")
                paused = false
                player.play()
            } else {
                MNetLogger.i("VastAdRenderer", "▶ user pause — paused by user")
                paused = true
                player.pause()
            }
        }
        lateinit var playerControls: SkipOverlayView

        // Applies the same rule as loadVast: the button must be enabled, and interstitials also
        // need a companion or an end card.
        val skipAllowed = controls["skip_button_enabled"] as Boolean &&
            (!interstitial || (wrapper.companionHolder != null || this@VastAdRenderer.skipAllowed))
        val audioMutedCb = { isMuted: Boolean ->
            onMuteChanged(
                isMuted,
                player,
                sessionState,
                measurer,
                tracker,
                this,
                linear
            )
        }
        // Ignored once the session is closed. Otherwise it reports OMID skipped once, sends the
        // skip URLs with the current position, pauses, marks the ad completed, hides the button
        // and closes the session through onVideoCompleted.
        val skipCb = {
            if (!sessionState.isClosed) {
                MNetLogger.i("VastAdRenderer", "▶ skip — user skipped the ad")
                logVideoEvent(AD_SKIPPED)
                // OMID 'skipped' is reported at most once
                if (measurer.released.compareAndSet(false, true)) {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        measurer.mediaEvents?.skipped()
                    } catch (t: Throwable) {
                        MNetLogger.e("VastOMSDK", "skipped failed: ${t.message}", t)
                        runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.skipped") }
                    }
                }
                // The position is read before the pause below, then passed with the media URL to
                // the skip tracking dispatch.
                val pos = playbackProgress(player)
                val mediaUrl = linear.networkMediaResource
                tracker.skipUrls?.let { urls ->
                    tracker.vastTracker.dispatch(urls, null, pos, mediaUrl)
                }
                player.pause()
                paused = true
                completed = true
                // Hide the button immediately so it can't be tapped again after the skip.
                playerControls.skipButton?.let { btn ->
                    btn.visibility = View.GONE
                    playerControls.hideRunnable?.let { playerControls.removeCallbacks(it) }
                    playerControls.hideRunnable = null
                }
                // onVideoCompleted sets isClosed, so any later skip tap fails the guard at the
                // top.
                onVideoCompleted(sessionState, wrapper)
            }
        }
        // skipCb captures the lateinit playerControls. It is assigned here, before the view exists
        // to be tapped, so skipCb never reads it unset.
        playerControls = SkipOverlayView(
            sessionState.context,
            skipOffset,
            controls,
            interstitial,
            muted,
            audioMutedCb,
            skipCb,
            callControlsCb,
            skipAllowed
        )
        playerControls.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // These are added after the player view, giving the stacking order video, then controls,
        // then overlay on top.
        sessionState.container.addView(playerControls)
        sessionState.container.addView(sessionState.overlay)
        // Registered as friendly obstructions so OMID measurement treats them as part of the ad
        // rather than as covering views.
        measurer.addObstruction(playerControls, FriendlyObstructionPurpose.VIDEO_CONTROLS, "vast controls")
        measurer.addObstruction(sessionState.overlay, FriendlyObstructionPurpose.OTHER, "ad overlay")
        // These views are the overlay list later passed to trackImpression in loadVast.
        trackingList.add(playerControls)
        trackingList.add(sessionState.overlay)

        // Progress collector
        val lastQuartile = Ref.IntRef()
        // This box holds the last quartile reported and is shared with VideoProgressTracker. The
        // value -1 marks that none has been reported yet.
        lastQuartile.element = -1
        // Each progress value goes to VideoProgressTracker. Its completion callback sets the
        // shared completed flag.
        player.getProgressState().onEach(
            VideoProgressTracker(
                tracker,
                linear,
                playerControls,
                lastQuartile,
                this,
                player,
                measurer,
                sessionState,
                { completed = true },
                wrapper
            )
        ).launchIn(sessionState.scope)

        // Playing-state collector
        val playingReported = Ref.BooleanRef()
        // The getter and setter lambdas give the handler access to playbackReported, which is
        // shared with this method's closure.
        player.isPlaying().onEach(
            VastVideoPlaybackHandler(
                playerControls,
                playingReported,
                tracker,
                this,
                player,
                wrapper,
                measurer,
                sessionState,
                { playbackReported },
                { playbackReported = true },
                dispatcher
            )
        ).launchIn(sessionState.scope)

        // Playback error collector
        player.getPlaybackState().onEach(
            VastPlaybackErrorHandler(this, dispatcher, wrapper, sessionState.callbacks)
        ).launchIn(sessionState.scope)

        // fsGate reads completed, so after a skip or completion, taps on the container no longer
        // toggle the controls or playback.
        bindControls(linear, sessionState, tracker, player, controls, measurer, playerControls, { completed }, onCtaReady, callControlsCb)

        // Keep playback in sync with the player view's on-screen state
        val endCardDismissCheck = { paused }
        val endCardShownCheck = { completed }
        // View states are conflated to the latest value, repeats are dropped, and production runs
        // on Main. The completed and paused checks go to PlaybackSyncLambda together with the
        // player. If there is no player view, no sync runs.
        player.getView()?.let { playerView ->
            channelFlow(ViewFlowProducer(playerView))
                .conflate()
                .distinctUntilChanged()
                .flowOn(Dispatchers.Main)
                .onEach(PlaybackSyncLambda(endCardShownCheck, endCardDismissCheck, player))
                .launchIn(sessionState.scope)
        }
    }

    fun bindControls(
        linear: RenderLinear,
        sessionState: AdSessionState,
        tracker: VastTrackingState,
        player: VideoPlayer,
        controls: Map<String, Any>,
        measurer: VastAdMeasurer,
        playerControls: SkipOverlayView,
        fsGate: () -> Boolean,
        onCtaReady: (() -> Unit) -> Unit,
        callControlsCb: (Boolean) -> Unit
    ) {
        // There are three tap modes. cta_click_area "fs" makes the whole container open the
        // click-through. Otherwise an enabled play/pause button makes taps toggle the controls,
        // and failing that, taps toggle playback. For example, "fs" with no click-through URL sets
        // no container listener at all.
        val ctaFullscreen = controls["cta_click_area"] == "fs"
        val playPauseEnabled = controls["play_pause_button_enabled"] as Boolean
        linear.clickThroughUrl?.let { clickUrl ->
            val clickThroughCb = {
                onClickThrough(clickUrl, this, measurer, tracker, player, linear, sessionState)
            }
            if (ctaFullscreen) {
                sessionState.container.setOnClickListener { runOnClick(clickThroughCb, it) }
            }
            // The click-through is handed to the overlay's CTA whether or not the full-screen mode
            // is on.
            onCtaReady(clickThroughCb)
        }
        if (!ctaFullscreen && playPauseEnabled) {
            sessionState.container.setOnClickListener { toggleControls(fsGate, playerControls, it) }
            // Returning here keeps the play/pause toggle below from replacing this listener.
            return
        }
        if (!ctaFullscreen) {
            sessionState.container.setOnClickListener { togglePlayPause(fsGate, callControlsCb, player, it) }
        }
    }

    // ── Click handler ─────────────────────────────────────────────────

    private fun onClickThrough(
        url: String,
        renderer: VastAdRenderer,
        measurer: VastAdMeasurer,
        tracker: VastTrackingState,
        player: VideoPlayer,
        linear: RenderLinear,
        sessionState: AdSessionState
    ) {
        // Runs in this order: event log, OMID click interaction, one-time click tracking, the
        // onAdClicked callback, then opening the URL in the configured browser.
        MNetLogger.i("VastAdRenderer", "▶ click — ad clicked, opening: $url")
        renderer.logVideoEvent(AD_CLICKED)
        // OMID: user clicked the ad — best-effort
        @Suppress("TooGenericExceptionCaught")
        try {
            measurer.mediaEvents?.adUserInteraction(InteractionType.CLICK)
        } catch (t: Throwable) {
            MNetLogger.e("VastOMSDK", "adUserInteraction(CLICK) failed: ${t.message}", t)
            runCatching {
                ErrorLogHooks.reportCallback?.invoke(
                    t,
                    "VastOMSDKAdMeasurer.adUserInteraction(CLICK)"
                )
            }
        }
        val position = renderer.playbackProgress(player)
        val mediaUrl = linear.networkMediaResource
        // Click tracking fires only once
        tracker.clickUrls?.let { urls ->
            tracker.vastTracker.dispatch(urls, null, position, mediaUrl)
            // Clearing the list sends click tracking only for the first click. Later clicks still
            // fire the callback and open the URL.
            tracker.clickUrls = null
        }
        sessionState.callbacks.onAdClicked()
        BrowserRouter.openUrl(sessionState.browserConfig, sessionState.context, url)
    }

    // ── Control actions ───────────────────────────────────────────────

    private fun onMuteChanged(
        isMuted: Boolean,
        player: VideoPlayer,
        sessionState: AdSessionState,
        measurer: VastAdMeasurer,
        tracker: VastTrackingState,
        renderer: VastAdRenderer,
        linear: RenderLinear
    ) {
        // Applies mute to the player first, then stores the choice. OMID gets a volume of exactly
        // 0 or 1. Unlike click tracking, the mute or unmute URLs are sent on every toggle.
        player.setMuted(isMuted)
        // Persist across ad sessions within the same app run
        RendererPreferences.saveVastAudioMuted(sessionState.context, isMuted)
        val volume = if (isMuted) 0f else 1f
        // OMID: VAST-specific volumeChange event
        @Suppress("TooGenericExceptionCaught")
        try {
            measurer.mediaEvents?.volumeChange(volume.coerceIn(0f, 1f))
        } catch (t: Throwable) {
            MNetLogger.e("VastOMSDK", "volumeChange failed: ${t.message}", t)
            runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.volumeChange") }
        }
        if (isMuted) {
            MNetLogger.i("VastAdRenderer", "▶ mute — user muted the ad audio")
            val pos = renderer.playbackProgress(player)
            val mediaUrl = linear.networkMediaResource
            tracker.muteUrls?.let { urls ->
                tracker.vastTracker.dispatch(urls, null, pos, mediaUrl)
            }
        } else {
            MNetLogger.i("VastAdRenderer", "▶ unmute — user unmuted the ad audio")
            val pos = renderer.playbackProgress(player)
            val mediaUrl = linear.networkMediaResource
            tracker.unmuteUrls?.let { urls ->
                tracker.vastTracker.dispatch(urls, null, pos, mediaUrl)
            }
        }
    }

    /**
     * Returns the current position in milliseconds from the progress flow's value. It returns 0
     * when that value is not a PlaybackPosition, for example before playback reports any progress.
     */
    private fun playbackProgress(player: VideoPlayer): Int {
        return (player.getProgressState().value as? PlaybackPosition)
            ?.currentPositionMillis?.toInt() ?: 0
    }

    // ── Skip / Completion ─────────────────────────────────────────────

    private fun onVideoCompleted(
        sessionState: AdSessionState,
        wrapper: VastAd
    ) {
        // The isClosed guard makes this run once per session, whether it is reached from skip or
        // from natural completion.
        if (sessionState.isClosed) return
        sessionState.isClosed = true

        // The argument tells the caller whether a companion ad exists.
        sessionState.callbacks.onVideoEnded(wrapper.companionHolder != null)

        val cv = sessionState.currentState
        // Replace the video with the prepared companion unless the ad closes after finishing.
        if (!sessionState.closeAfterFinish && cv != null &&
            sessionState.container.isAttachedToWindow
        ) {
            MNetLogger.i(
                "VastAdRenderer",
                "▶ companion — showing prepared companion (replaces video after completion/skip)"
            )
            // The player is paused and destroyed, and every view is removed. The companion and
            // then the overlay are re-added, so the overlay stays on top.
            sessionState.container.player?.pause()
            sessionState.container.player?.destroy()
            sessionState.container.removeAllViews()
            (cv as View).layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
            sessionState.container.addView(cv)
            sessionState.container.addView(sessionState.overlay)
            // hasLoaded makes creativeView tracking fire only once per companion view. An empty
            // URL list sends nothing but still sets the flag.
            if (!cv.hasLoaded) {
                cv.hasLoaded = true
                if (cv.companionAd.creativeViewTracking.isNotEmpty()) {
                    cv.vastTracker.dispatch(cv.companionAd.creativeViewTracking)
                    MNetLogger.d("CompanionView", "Fired creativeView (${cv.companionAd.creativeViewTracking.size} URLs)")
                }
            }
        }
    }

    companion object {

        /**
         * Event codes passed to logVideoEvent; they match the keys of eventLabelMap.
         */
        private const val AD_ERROR = -1
        private const val AD_VIEWABLE = 0
        private const val AD_CLICKED = 1
        private const val AD_SKIPPED = 5
        private const val VAST_LOADED = 1000
        private const val AD_TAG_START_LOADING = 1001
        private const val AD_TAG_LOADED = 1002
        private const val AD_DESTROYED = 1004
        private const val AD_LOADED = 1005
        private const val NA_MEDIA_FILE = 2001

        fun pausePlayer(container: VastMediaContainer) {
            container.player?.pause()
        }

        fun resumePlayer(container: VastMediaContainer) {
            container.player?.play()
        }

        private fun storeCleanup(
            o: AdSessionState,
            ca1: VastAdMeasurer,
            w: VastAdRenderer
        ) {
            // The companion WebView is detached from its parent before destroy() and then cleared,
            // so cleanup on the same state does not destroy it twice.
            o.currentState?.let { companion ->
                companion.webView?.let { wv ->
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv.destroy()
                }
                companion.webView = null
            }

            // OMID: finish session, release all OMID references, then addestroyed
            val adSession = ca1.adSession
            // hadSession is taken before the references are cleared, so the release log appears
            // only when a session existed.
            val hadSession = adSession != null
            if (adSession != null) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    adSession.finish()
                } catch (t: Throwable) {
                    MNetLogger.e("VastOMSDK", "session.finish failed: ${t.message}", t)
                    runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.finish") }
                }
            }
            // The references are cleared even if finish() throws, so any later OMID call through
            // this measurer finds null and does nothing.
            ca1.adSession = null
            ca1.adEvents = null
            ca1.mediaEvents = null
            if (hadSession) MNetLogger.i("VastOMSDK", "session.finish() called, VAST AdSession released")
            w.logVideoEvent(AD_DESTROYED)
        }

        private fun isPlayerPlaying(cd1: VideoPlayer): Boolean {
            // Reads the current value of the player's playing-state flow without suspending.
            return cd1.isPlaying().value
        }

        private fun finishWithCallback(
            callback: (() -> Unit)?,
            w: VastAdRenderer
        ) {
            // The caller's viewability callback runs before AD_VIEWABLE is logged. A null callback
            // only logs.
            callback?.invoke()
            w.logVideoEvent(AD_VIEWABLE)
        }

        private fun fireImpression(measurer: VastAdMeasurer) {
            // The flag is consumed even when there is no session, so a missing AdSession means no
            // OMID impression for this ad.
            if (measurer.impressionReported.compareAndSet(false, true)) {
                val adEvents = measurer.adEvents
                if (adEvents == null) {
                    MNetLogger.i("VastOMSDK", "onImpression skipped: AdSession not initialized")
                } else {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        adEvents.impressionOccurred()
                        MNetLogger.i("VastOMSDK", "impressionOccurred fired (OMID)")
                    } catch (t: Throwable) {
                        MNetLogger.e("VastOMSDK", "onImpression failed: ${t.message}", t)
                        runCatching { ErrorLogHooks.reportCallback?.invoke(t, "VastOMSDKAdMeasurer.onImpression") }
                    }
                }
            }
        }

        private fun openClickUrl(
            o: AdSessionState,
            clickUrl: String
        ) {
            // Companion clicks report onAdClicked and open the URL, but send no VAST click
            // tracking and no OMID interaction.
            o.callbacks.onAdClicked()
            BrowserRouter.openUrl(o.browserConfig, o.context, clickUrl)
        }

        private fun toggleControls(
            fsGate: () -> Boolean,
            ctrl: SkipOverlayView,
            it: View
        ) {
            // Acts only before completion. A visible button is hidden and its pending auto-hide is
            // cancelled; a hidden one is shown and a new auto-hide is scheduled. Nothing happens
            // when skipButton is null.
            if (!fsGate.invoke()) {
                val visible = ctrl.skipButton?.visibility == View.VISIBLE
                if (visible) {
                    ctrl.skipButton?.let { btn ->
                        btn.visibility = View.GONE
                        ctrl.hideRunnable?.let { ctrl.removeCallbacks(it) }
                        ctrl.hideRunnable = null
                    }
                } else {
                    ctrl.skipButton?.let { btn ->
                        btn.visibility = View.VISIBLE
                        ctrl.scheduleHidePlayPause()
                    }
                }
            }
        }

        private fun togglePlayPause(
            fsGate: () -> Boolean,
            callControlsCb: (Boolean) -> Unit,
            cd1: VideoPlayer,
            @Suppress("UNUSED_PARAMETER") it: View
        ) {
            if (!fsGate.invoke()) {
                // Asks for the opposite of the current playing state through callControlsCb, so
                // the shared paused flag stays in step with the player.
                callControlsCb.invoke(!isPlayerPlaying(cd1))
            }
        }

        private fun runOnClick(cb: () -> Unit, @Suppress("UNUSED_PARAMETER") it: View) {
            cb.invoke()
        }
    }

}
