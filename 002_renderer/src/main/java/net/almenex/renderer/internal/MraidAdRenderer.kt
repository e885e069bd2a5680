/*
 * Renders an MRAID HTML creative. The markup goes into an MraidBridge WebView, which sits in a
 * full-size FrameLayout with an overlay, and is loaded on a main-thread coroutine scope before
 * MraidInitializeHelper runs its setup steps. A local mraidState, shared by the load, ready,
 * expand and collapse closures, moves between Loading, Default, Expanded and Error. Bridge clicks
 * count only after a recent real tap while the content is visible. Impression, viewability and
 * obstruction trackers watch the container, and the returned handle's cleanup tears everything
 * down.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

internal class MraidAdRenderer : CreativeFactory {
    override fun createCreative(
        env: RenderEnv,
        context: Context,
        html: String,
        width: Int,
        height: Int,
        controls: Map<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: CallbackForwarder,
        adId: String?
    ): RenderHandle {
        MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2101&name=mraid_present")
        MNetLogger.i("MraidAdRenderer", "Rendering MRAID ${width}x${height}")

        // When set, the SDK script is prepended so it loads before the creative's own markup.
        val adViewJsUrl = env.adViewJsUrl
        // Double quotes in the URL become &quot; so the value cannot end the src attribute early;
        // a null or blank URL leaves the HTML untouched.
        val htmlWithSdk = if (!adViewJsUrl.isNullOrBlank()) {
            "<script src=\"${adViewJsUrl.replace("\"", "&quot;")}\"></script>$html"
        } else {
            html
        }

        val htmlMeasurer = HtmlAdMeasurer(context)
        // Each obstruction from env is mapped one to one onto the OMID purpose enum and registered
        // with the measurer before loading starts.
        env.friendlyObstructions.forEach { obstruction ->
            val omidPurpose = when (obstruction.purpose) {
                MNetFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
                MNetFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
                MNetFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
                MNetFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
            }
            htmlMeasurer.addFriendlyObstruction(obstruction.view, omidPurpose, obstruction.reason)
        }

        // SupervisorJob keeps one failed child, such as a flow collector, from cancelling the
        // others. Main is needed because the work touches views and the WebView.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler, "MraidAdRenderer"))

        // The holder's start, pause and listener drive the pd time measurement used by the
        // visibility collector and notifyImpression.
        val holder = CallbackHolder(MraidPdtimeReporter(env))
        // These start as defaults that return false or do nothing, because the bridge's onClick
        // closure must exist before the bridge and tracker that the real checks read. They are
        // reassigned below, and the closure reads the vars at call time, so clicks before
        // reassignment are ignored.
        var userTapCheck: () -> Boolean = UserTapCheckInitial
        var visibilityCheck: () -> Boolean = AdVisibilityCheckInitial
        var clickPendingClear: () -> Unit = PendingClickClearInitial

        val mraidBridge = MraidBridge(
            context,
            scope,
            urlHandler = { url ->
                handleClick(
                    { userTapCheck() },
                    { visibilityCheck() },
                    { clickPendingClear() },
                    callbacks,
                    context,
                    browserConfig,
                    url
                )
            }
        )
        val contentReadyTracker = ViewVisibilityTracker(mraidBridge.webView, context, scope)
        // A click is only honoured shortly after a real user tap on the web view.
        userTapCheck = { mraidBridge.webView.gestureHelper.gestureListener.hasRecentClickState() }
        // Visibility comes from the tracker's current StateFlow-like value, so this check never
        // suspends.
        visibilityCheck = { contentReadyTracker.shownFlow.value }
        clickPendingClear = { mraidBridge.webView.gestureHelper.gestureListener.clearTap() }

        // Written by the load failure, onReady, collapser and expand closures, and read when each
        // expand request arrives.
        val mraidState = Ref.ObjectRef<MraidState>().apply { element = MraidState.Loading }

        // Fullscreen: the dp size is converted to pixels and fitted into the screen's pixel size.
        // For example, 320x480 dp at density 2 gives 640x960 px before fitting. Otherwise the
        // converted size is used as is. Both cases centre the view.
        val layoutParams = if (env.placement != AdFormat.BANNER) {
            // Despite the name, this holds the DisplayMetrics whose widthPixels and heightPixels
            // bound the fit.
            val density = context.resources.displayMetrics
            val targetWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                width.toFloat(),
                context.resources.displayMetrics
            ).toInt()
            val targetHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                height.toFloat(),
                context.resources.displayMetrics
            ).toInt()

            val (scaledWidth, scaledHeight) = ScaleUtils.fitDimensions(
                targetWidthPx, targetHeightPx,
                density.widthPixels, density.heightPixels
            )
            FrameLayout.LayoutParams(scaledWidth, scaledHeight).apply {
                gravity = Gravity.CENTER
            }
        } else {
            FrameLayout.LayoutParams(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    width.toFloat(),
                    context.resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    height.toFloat(),
                    context.resources.displayMetrics
                ).toInt()
            ).apply {
                gravity = Gravity.CENTER
            }
        }
        // The same params are handed to the collapser so it can restore this size.
        mraidBridge.webView.layoutParams = layoutParams

        val mainHandler = Handler(Looper.getMainLooper())
        // Registered on Settings.System below and unregistered in destroyAd.
        val rendererState = ContentChangeObserver(this@MraidAdRenderer, context, mraidBridge, mainHandler)

        val container = FrameLayout(context).apply {
            this.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // Both background keys must be present as Strings, since the unchecked casts throw on null
        // or on another type.
        BackgroundLoader.setBackgroundAndLoad(
            container,
            controls["ad_background_color"] as String,
            controls["ad_background_image"] as String
        )
        // The WebView is added first so the overlay added later is drawn above it.
        container.addView(mraidBridge.webView)

        // max_fill_ratio must be a non-NaN number of at least 0 and is capped at 1.0; anything
        // missing or invalid falls back to 0.9. For example, 1.5 becomes 1.0 and -0.2 becomes 0.9.
        val scaleRatio = (controls["max_fill_ratio"] as? Number)?.toFloat()?.takeIf { !it.isNaN() && it >= 0f }?.coerceAtMost(maximumValue = 1.0f) ?: 0.9f
        ScaleUtils.bindScaleOnLayout(container, mraidBridge.webView, scaleRatio)

        // Overlay clicks go straight to onAdClicked, without the tap and visibility checks that
        // bridge clicks get.
        val overlayLayout = AdOverlayLayout(context, controls, env.placement != AdFormat.BANNER) { callbacks.onAdClicked() }
        container.addView(overlayLayout)
        // Registered as a friendly obstruction so the overlay does not count against the
        // creative's viewability.
        htmlMeasurer.addFriendlyObstruction(overlayLayout, FriendlyObstructionPurpose.OTHER, "ad overlay")

        val obstructionViews = listOf(overlayLayout) + env.friendlyObstructions.map { it.view }

        // Collapsing moves the WebView back into the container with these params and returns the
        // shared state to Default.
        val collapser = MraidCollapser(mraidBridge, mraidState, layoutParams, container)

        // HtmlLoader.load suspends until the page finishes or fails; only a successful load runs
        // the MRAID initialization.
        scope.launch {
            val loadSuccess = HtmlLoader.load(mraidBridge.webView, htmlWithSdk)
            if (!loadSuccess) {
                MNetLogger.e("MraidAdRenderer", "Failed to load MRAID HTML")
                // A failed load reports WEBVIEW_ERROR and returns before initialization, so
                // onAdDisplayed never fires.
                mraidState.element = MraidState.Error
                callbacks.delegate.onAdFailed(
                    MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, "MRAID HTML load failed")
                )
                return@launch
            }
            MraidInitializeHelper(
                htmlMeasurer,
                mraidBridge,
                onVolume = { sendAudioVolume(context, mraidBridge) },
                onScreenSize = { ScreenSizeMetrics.update(context, mraidBridge.webView) },
                onPlacement = { MraidPlacementUpdater.updateDefaultSize(context, mraidBridge, controls, env.placement != AdFormat.BANNER) },
                onViewability = { contentReadyTracker.checkViewability(mraidBridge, this@MraidAdRenderer) },
                onSupport = { MraidSupportInitializer.initializeMraidSupport(mraidBridge, context) },
                onMeta = { MraidInitializeHelper.injectMetaTags(mraidBridge) },
                onReady = {
                    ViewabilityHandler.checkInitialViewportPosition(mraidBridge, context)
                    mraidState.element = MraidState.Default

                    var pdTimeHandled = false
                    contentReadyTracker.shownFlow.onEach { visible ->
                        if (visible && !pdTimeHandled) {
                            // The flag makes holder.start run once per visible stretch. Each time
                            // the content turns invisible, the holder pauses and the flag resets,
                            // so the next visible emission starts it again.
                            pdTimeHandled = true
                            holder.start()
                        } else if (!visible) {
                            holder.pause()
                            pdTimeHandled = false
                        }
                    }.launchIn(scope)

                    callbacks.onAdDisplayed()
                }
            )
        }

        // Any Settings.System change, descendants included, notifies rendererState until cleanup
        // unregisters it.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            rendererState
        )

        // Each expand request reads mraidState as it is at that moment, and the callback writes
        // back the state handleExpandUrl chooses.
        mraidBridge.expandFlow.onEach {
            handleExpandUrl(
                contentReadyTracker,
                callbacks,
                context,
                browserConfig,
                mraidBridge,
                mraidState.element,
                collapser,
                container,
                this@MraidAdRenderer,
                controls
            ) { newState -> mraidState.element = newState }
        }.launchIn(scope)

        // Every other command from the page (open, close, resize, orientation, unload) goes to
        // MraidCommandHandler; expand is handled above.
        val commandHandler = MraidCommandHandler(contentReadyTracker, callbacks, context, browserConfig, mraidBridge, mraidState, collapser, container, this@MraidAdRenderer, controls)
        mraidBridge.eventFlow.onEach { if (it !is ExpandCommand) commandHandler.handle(it) }.launchIn(scope)

        // Every closeFlow emission is reported to the delegate as a WEBVIEW_ERROR failure.
        mraidBridge.closeFlow.onEach {
            handleWebViewCrash(callbacks)
        }.launchIn(scope)

        // The impression callback also records the pd start time in the holder if none is set yet.
        env.impressionTracker.track(
            view = container,
            impressionUrl = adId,
            minDuration = 1000L,
            onImpression = {
                notifyImpression(callbacks, holder)
            }
        )

        // The viewability tracker uses default settings and only forwards onAdViewable.
        env.impressionTracker.trackWithDefaults(
            view = container,
            onImpression = {
                notifyViewable(callbacks)
            }
        )

        // This tracker also gets the overlay and env obstruction views; when it fires, the
        // measurer is told about the impression.
        env.impressionTracker.trackWithDefaults(
            view = container,
            trackedViews = obstructionViews,
            onImpression = {
                stopObstructions(htmlMeasurer)
            }
        )

        // This fires synchronously, before the HTML load launched above has finished, because that
        // load is dispatched and then suspends.
        callbacks.delegate.onAdLoaded()

        // Cleanup must run once the widget is discarded, or the settings observer and scope stay
        // alive.
        return RenderHandle(
            view = container,
            cleanup = {
                destroyAd(htmlMeasurer, contentReadyTracker, context, rendererState, mraidBridge, scope)
            }
        )
    }

    companion object {
        /**
         * Sends the music-stream volume as a percentage; for example, 7 of 15 gives about 46.67. A max
         * of 0 gives 0, and any exception is only logged.
         */
        @JvmStatic
        fun sendAudioVolume(context: Context, mraidBridge: MraidBridge) {
            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                audioManager?.let {
                    val current = it.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val percentage = if (max > 0) (current.toFloat() / max.toFloat()) * 100f else 0f
                    mraidBridge.evaluateJs("mraidbridge.setAudioVolumePercentage($percentage)")
                }
            } catch (e: Exception) {
                MNetLogger.d("MraidAdRenderer", "Failed to get audio volume: ${e.message}")
            }
        }

        /**
         * True when some activity resolves a VIEW intent for the URL; parse or lookup errors give
         * false.
         */
        @JvmStatic
        fun canOpenUrl(context: Context, url: String): Boolean {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.resolveActivity(context.packageManager) != null
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Loads the HTML into the bridge's WebView on the main thread and waits until the page
         * finishes or fails.
         */
        suspend fun loadHtmlOnMainSuspend(bridge: MraidBridge, html: String): LoadResult =
            withContext(Dispatchers.Main) {
                if (HtmlLoader.load(bridge.webView, html)) LoadResult.LOADED else LoadResult.FAILED
            }

        private val UserTapCheckInitial: () -> Boolean = { false }
        private val AdVisibilityCheckInitial: () -> Boolean = { false }
        private val PendingClickClearInitial: () -> Unit = {}

        /**
         * A tap stays recent for 1000 ms. A tap at time t followed by a click at t+800 passes,
         * while a click at t+1200 fails.
         */
        fun TapTracker.hasRecentClickState(): Boolean = tapped && (System.currentTimeMillis() - lastTapTime) <= 1000L

        /**
         * Clearing the tap lets one tap produce at most one click.
         */
        fun TapTracker.clearTap() { tapped = false }

        /**
         * Marks the start of the pd time at the first visible stretch; a start already recorded is
         * kept.
         */
        fun CallbackHolder.start() {
            if (startTime == null) startTime = SystemClock.elapsedRealtime()
        }

        /**
         * Marks the end of the pd time when the content first turns invisible after a start; an
         * end already recorded is kept.
         */
        fun CallbackHolder.pause() {
            if (startTime != null && endTime == null) endTime = SystemClock.elapsedRealtime()
        }

        /**
         * Returns true on every path. A click must follow a recent user tap and happen while the
         * content is visible; otherwise only a debug line is logged. An accepted click clears the
         * tap, notifies onAdClicked, and then routes the URL through BrowserRouter.
         */
        fun handleClick(
            userTapCheck: () -> Boolean,
            visibilityCheck: () -> Boolean,
            clickPendingClear: () -> Unit,
            callbacks: MNetAdCallbacks,
            context: Context,
            browserConfig: BrowserConfig,
            url: String
        ): Boolean {
            if (!userTapCheck()) {
                MNetLogger.d("MraidAdRenderer", "click ignored; no user tap (likely auto-redirect): $url")
                return true
            }
            if (!visibilityCheck()) {
                MNetLogger.d("MraidAdRenderer", "click ignored; ad not visible: $url")
                return true
            }
            clickPendingClear()
            callbacks.onAdClicked()
            BrowserRouter.route(browserConfig, context, url)
            return true
        }

        private fun handleExpandUrl(
            contentReadyTracker: ViewVisibilityTracker,
            callbacks: CallbackForwarder,
            context: Context,
            browserConfig: BrowserConfig,
            bridge: MraidBridge,
            currentState: MraidState,
            collapser: MraidCollapser,
            container: FrameLayout,
            renderer: MraidAdRenderer,
            controls: Map<String, Any>,
            onStateChange: (MraidState) -> Unit
        ) {
            // A second expand while already Expanded, with an mraidListener set and no app able to
            // open the URL, loads that URL inside the WebView instead of expanding again.
            if (currentState == MraidState.Expanded && callbacks.delegate != null && !canOpenUrl(context, bridge.pendingExpandUrl)) {
                MNetLogger.d("MraidAdRenderer", "Opening expand URL in WebView")
                bridge.webView.loadUrl(bridge.pendingExpandUrl)
            } else {
                MNetLogger.d("MraidAdRenderer", "Expanding MRAID ad")
                onStateChange(MraidState.Expanded)
                callbacks.delegate.onAdClicked()

                // With custom close, the size comes from expandProperties; otherwise the ad
                // expands to its current on-screen size.
                val width = if (bridge.expandProperties.useCustomClose) bridge.expandProperties.expandedWidth else bridge.currentPosition.width
                val height = if (bridge.expandProperties.useCustomClose) bridge.expandProperties.expandedHeight else bridge.currentPosition.height
                bridge.expand(width, height)

                // If the collapser cannot expand, the state becomes Error and an MRAID error event
                // for "expand" goes to the creative.
                val success = collapser.expand(width, height, context, bridge.expandProperties.useCustomClose, bridge.pendingExpandUrl, bridge.mraidController, controls, callbacks, browserConfig)
                if (!success) {
                    onStateChange(MraidState.Error)
                    bridge.fireErrorEvent("Failed to expand ad", "expand")
                }
            }
        }

        private fun handleWebViewCrash(callbacks: CallbackForwarder) {
            MNetLogger.e("MraidAdRenderer", "WebView crashed during MRAID rendering")
            callbacks.delegate.onAdFailed(
                MNetAdError(
                    MNetAdError.Code.WEBVIEW_ERROR,
                    "MRAID WebView crashed"
                )
            )
        }

        /**
         * The start time is fixed on the first impression only. pd is reported once, when no
         * pausedTime is stored yet and an endTime exists. For example, a start of 1000 and an end
         * of 4500 give 3500, and a negative difference clamps to 0.
         */
        private fun notifyImpression(callbacks: MNetAdCallbacks, holder: CallbackHolder) {
            callbacks.onAdImpression()
            val startTime = holder.startTime ?: SystemClock.elapsedRealtime().also { holder.startTime = it }
            if (holder.pausedTime == null) {
                holder.endTime?.let { endTime ->
                    val pd = (endTime - startTime).coerceAtLeast(0)
                    holder.pausedTime = pd
                    holder.listener(pd)
                }
            }
        }

        /**
         * Forwards the viewability callback unchanged.
         */
        private fun notifyViewable(callbacks: MNetAdCallbacks) {
            callbacks.onAdViewable()
        }

        /**
         * Passes the tracker's signal on to the measurer's impression event.
         */
        private fun stopObstructions(htmlMeasurer: HtmlAdMeasurer) {
            htmlMeasurer.onImpression()
        }

        /**
         * Teardown order: the measurer finishes, the tracker is released, the settings observer is
         * unregistered, and the WebView is destroyed before the scope is cancelled last.
         */
        private fun destroyAd(
            htmlMeasurer: HtmlAdMeasurer,
            contentReadyTracker: ViewVisibilityTracker,
            context: Context,
            rendererState: ContentChangeObserver,
            mraidBridge: MraidBridge,
            scope: CoroutineScope
        ) {
            htmlMeasurer.finish()
            contentReadyTracker.release()
            context.contentResolver.unregisterContentObserver(rendererState)
            val webView = mraidBridge.webView
            // The isDestroyed flag makes a repeated cleanup call skip the WebView steps.
            if (!webView.isDestroyed) {
                webView.isDestroyed = true
                // Loading stops, JavaScript is turned off and the view is detached before
                // destroy(), so the page stops running first.
                webView.stopLoading()
                webView.settings.javaScriptEnabled = false
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.loadUrl("about:blank")
                webView.removeAllViews()
                webView.webViewClient = WebViewClient()
                webView.webChromeClient = null
                webView.destroy()
            }
            // Cancelling last also ends the visibility, expand and close collectors launched in
            // this scope.
            scope.cancel()
        }
    }
}
