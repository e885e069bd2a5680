/*
 * Renders an MRAID creative into a full-size FrameLayout and returns a RenderHandle whose teardown
 * undoes that setup. render optionally prepends a script tag to the markup and creates an OMID
 * measurer. It then builds an MraidBridge whose click callback is gated by tap and visibility
 * checks, sizes the ad view and adds an overlay. Finally it launches the load job and the bridge
 * event collectors on one SupervisorJob scope on the main dispatcher. The load job, the event
 * handler and the layout restorer all share one MraidState holder, and destroy must run when the
 * container is discarded.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

class MraidAdRenderer : AdRenderer {

    override fun render(
        env: RenderEnv, context: Context, adMarkup: String,
        adWidth: Int, adHeight: Int, controls: LinkedHashMap<String, Any?>,
        browserConfig: BrowserConfig, callbacks: AdCallbacksProxy,
        sessionId: String?, preDrawCallback: (() -> Unit)?
    ): RenderHandle {
        // Metric: MRAID creative present
        MNetLogger.i("TELEMETRY", "evtid=renvidevents&evttyp=2101&name=mraid_present")
        MNetLogger.i("MraidAdRenderer", "Rendering MRAID ${adWidth}x${adHeight}")

        // Prepend the ad.js script tag when a URL is provided
        var processedMarkup = adMarkup
        env.adViewJsUrl?.takeIf { it.isNotBlank() }?.let { jsUrl ->
            val escapedUrl = jsUrl.replace("\"", "&quot;")
            // Double quotes in the URL become &quot; so the URL cannot end the src attribute
            // early; the tag goes before the creative so the script is parsed first.
            processedMarkup = """<script src="$escapedUrl"></script>$processedMarkup"""
        }

        val omid = createOmidAdMeasurer(context)
        registerFriendlyObstructions(omid, env.friendlyObstructions)

        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler.Key, "MraidAdRenderer")
        )

        // Click guards; wired to the tracker and the WebView once those exist
        var isVisible: () -> Boolean = { false }
        // These guards start as placeholders that reject every click, because the tracker and the
        // WebView they read come from the bridge, which is built next; the click lambda captures
        // the vars, so the later reassignments take effect.
        var wasUserTapped: () -> Boolean = { false }
        var clearUserTap: () -> Unit = {}

        val bridge = MraidBridge(context, scope) { url ->
            // Only follow clicks that come from a recent user tap on a visible ad
            if (!wasUserTapped()) {
                MNetLogger.d("MraidAdRenderer", "click ignored; no user tap (likely auto-redirect): $url")
            } else if (!isVisible()) {
                MNetLogger.d("MraidAdRenderer", "click ignored; ad not visible: $url")
            } else {
                clearUserTap()
                callbacks.onAdClicked()
                openClickUrl(browserConfig, context, url)
            }
            // The callback returns true whether the click was followed or ignored.
            true
        }

        val layoutTracker = LayoutChangeTracker(bridge.adView, context, scope)
        isVisible = { layoutTracker.visibility.value }
        // A tap counts only within 1000 ms: a tap at t=0 lets a click at t=800 through, while a
        // click at t=1200 is ignored.
        wasUserTapped = {
            val touchTracker = bridge.webView.touchTracker
            touchTracker.tap.isTapped && System.currentTimeMillis() - touchTracker.tap.timestamp <= 1000L
        }
        // Clearing the tap flag after a followed click means one tap yields at most one click, and
        // a later redirect needs a new tap.
        clearUserTap = { bridge.webView.touchTracker.tap.isTapped = false }

        // One mutable holder is passed by reference to the load job, the event handler and the
        // restorer, so a state change made by one is seen by the others; it starts as Loading.
        val state = Ref.ObjectRef<MraidState>()
        state.element = MraidState.Loading

        val webViewParams = if (env.placement == AdFormat.INTERSTITIAL) {
            val displayMetrics = context.resources.displayMetrics
            // The dp size becomes pixels by screen density and is truncated, so 320 dp at density
            // 2.0 gives 640 px.
            val adWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, adWidth.toFloat(), context.resources.displayMetrics
            ).toInt()
            val adHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, adHeight.toFloat(), context.resources.displayMetrics
            ).toInt()
            // For interstitials, the pixel size and the screen's pixel size go to fitDimensions,
            // and the returned pair becomes the ad view's size; other placements keep the
            // converted size unchanged.
            val (fittedW, fittedH) = fitDimensions(
                adWidthPx, adHeightPx, displayMetrics.widthPixels, displayMetrics.heightPixels
            )
            FrameLayout.LayoutParams(fittedW, fittedH).apply { gravity = Gravity.CENTER }
        } else {
            val adWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, adWidth.toFloat(), context.resources.displayMetrics
            ).toInt()
            FrameLayout.LayoutParams(
                adWidthPx,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, adHeight.toFloat(), context.resources.displayMetrics
                ).toInt()
            ).apply {
                gravity = Gravity.CENTER
            }
        }
        bridge.adView.layoutParams = webViewParams

        val volumeHandler = Handler(Looper.getMainLooper())
        val volumeObserver = SettingsObserver(this, context, bridge, volumeHandler)

        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The control value is cast to String and parsed, and #FFFFFF is the fallback colour.
            setBackgroundColor((controls["ad_background_color"] as String).parseColorOrFallback("#FFFFFF"))
            addView(bridge.adView)
        }

        val isInterstitial = env.placement == AdFormat.INTERSTITIAL
        val overlay = AdOverlayView(context, controls, isInterstitial) {
            onCtaClick(callbacks)
        }
        container.addView(overlay)
        // The overlay is registered as an OMID friendly obstruction, like the tier-supplied views
        // registered earlier, so OMID treats it as an obstruction of the ad.
        omid.addFriendlyObstruction(overlay, FriendlyObstructionPurpose.OTHER, "ad overlay")

        // Start with SDK's own overlay
        val domViews = listOf<View>(overlay)

        val layoutRestorer = LayoutRestorer(bridge, state, webViewParams, container)
        // The load job runs on the main-dispatched scope; cancelling the scope in destroy stops
        // it.
        scope.launch(
            block = MraidLoadJob(
                omid, processedMarkup, bridge, callbacks, this,
                context, env, layoutTracker, scope, state
            )
        )
        // The observer watches all of Settings.System, including descendant URIs, until destroy
        // unregisters it.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
        bridge.events.onEach(
            BridgeEventHandler(
                layoutTracker, callbacks, context, browserConfig, bridge,
                state, layoutRestorer, container, this, controls
            )
        ).launchIn(scope)
        bridge.adEvents.onEach(AdEventForwarder(callbacks)).launchIn(scope)

        // The pre-draw callback is optional and is only invoked once whenViewReady calls back for
        // the container.
        whenViewReady(env.host, container, sessionId, null, null) {
            preDrawCallback?.invoke()
        }

        // Merge tier-provided friendly obstructions (after SDK's own overlay)
        val obstructionViews = domViews + env.friendlyObstructions.map { it.view }
        // The OMID session starts only after the container and all obstruction views, the overlay
        // first, are ready.
        whenViewReady(env.host, container, null, obstructionViews, null) {
            omid.startSession()
        }

        // Loaded is reported as soon as setup ends, without waiting for the launched load job.
        callbacks.delegate.onAdLoaded()

        // Calling the handle's teardown runs destroy with the objects created in this call.
        return RenderHandle(container) {
            destroy(omid, layoutTracker, context, volumeObserver, bridge, scope)
        }
    }

    private fun destroy(
        omid: HtmlOmsdkAdMeasurer,
        layoutTracker: LayoutChangeTracker,
        context: Context,
        volumeObserver: SettingsObserver,
        bridge: MraidBridge,
        scope: CoroutineScope
    ) {
        // Ordered cleanup: OMID session, layout tracker, volume observer, WebView, scope
        omid.finish()
        // Teardown order is OMID session, layout tracker, volume observer, WebView, then scope.
        layoutTracker.detach()
        context.contentResolver.unregisterContentObserver(volumeObserver)
        val webView = bridge.webView
        // The destroyed flag makes a second destroy skip the WebView teardown; the other steps
        // still run again.
        if (!webView.destroyed) {
            webView.destroyed = true
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.setWebViewClient(WebViewClient())
            webView.setWebChromeClient(null)
            webView.destroy()
        }
        // The scope is cancelled last, which stops the load job and both event collectors.
        scope.cancel()
    }

    private fun createOmidAdMeasurer(context: Context): HtmlOmsdkAdMeasurer = HtmlOmsdkAdMeasurer(context)

    private fun registerFriendlyObstructions(
        omid: HtmlOmsdkAdMeasurer,
        friendlyObstructions: List<FriendlyObstruction>
    ) {
        friendlyObstructions.forEach {
            omid.addFriendlyObstruction(
                it.view,
                it.purpose.toOmidPurpose(),
                it.reason
            )
        }
    }

    /**
     * Each SDK purpose maps one-to-one to the OMID purpose of the same name.
     */
    private fun MNetFriendlyObstructionPurpose.toOmidPurpose(): FriendlyObstructionPurpose = when (this) {
        MNetFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
        MNetFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
        MNetFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
        MNetFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
    }

    /**
     * The overlay's call-to-action reports a click directly, without the tap and visibility checks
     * or opening a URL.
     */
    private fun onCtaClick(callbacks: MNetAdCallbacks) {
        callbacks.onAdClicked()
    }

    companion object {
        @JvmStatic
        fun sendVolume(renderer: MraidAdRenderer, context: Context, bridge: MraidBridge) {
            try {
                // Returns without sending anything when no AudioManager is available.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
                val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // The music stream's volume as a percentage: 7 of 15 gives about 46.67; a max of 0
                // gives 0.
                val percentage = if (max > 0) current.toFloat() / max * 100f else 0f
                bridge.evaluateScript("mraidbridge.setAudioVolumePercentage($percentage)")
            } catch (e: Exception) {
                MNetLogger.d("MraidAdRenderer", "Failed to get audio volume: ${e.message}")
            }
        }

        @JvmStatic
        fun canResolveUrl(renderer: MraidAdRenderer, context: Context, url: String?): Boolean {
            val component = try {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager)
            } catch (_: Exception) {
                return false
            }
            return component != null
        }
    }
}
