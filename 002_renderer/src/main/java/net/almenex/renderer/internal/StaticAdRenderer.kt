/*
 * Renders static HTML creatives in a WebView inside a centered, scalable container with a
 * publisher overlay, and wires OM SDK measurement and impression tracking around it.
 * createCreative builds the measurer with the mapped friendly obstructions and prefixes an
 * optional script tag. It then configures the WebView, injects the OMID script, resolves the
 * render timeout, launches the load on a main-thread scope and builds the layout. Last, it
 * registers three tracking callbacks, reports onAdLoaded and returns a handle whose cleanup runs
 * destroyAd. The scope, WebView, measurer and callback holder are per creative and are shared only
 * through those closures. destroyAd cancels the scope first and then tears down the WebView, whose
 * before-destroy hook finishes the measurer.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

/**
 * Holds no state of its own: every createCreative call builds its own measurer, scope, WebView and
 * callback holder, so one instance can serve many creatives.
 */
internal class StaticAdRenderer : CreativeFactory {

    /**
     * Returns before the page has loaded: the load is only launched on the scope, while onAdLoaded
     * fires synchronously once the layout and trackers exist.
     */
    override fun createCreative(
        env: RenderEnv,
        context: Context,
        markup: String,
        width: Int,
        height: Int,
        config: Map<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: CallbackForwarder,
        adIdNonce: String?
    ): RenderHandle {
        MNetLogger.d("StaticAdRenderer", "Rendering ${width}×${height}")

        // ── OM SDK — ad container tracking ───────────────────────────────────
        // Publisher-supplied friendly obstructions are registered up front,
        // mapped onto the OMID purposes.
        val adMeasurer = HtmlAdMeasurer(context).also { m ->
            for (ob in env.friendlyObstructions) {
                // Used as a value, this when must cover every SDK purpose, so adding a purpose to
                // the SDK enum stops compilation here until it is mapped.
                val purpose = when (ob.purpose) {
                    MNetFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
                    MNetFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
                    MNetFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
                    MNetFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
                }
                m.addFriendlyObstruction(ob.view, purpose, ob.reason)
            }
        }
        // SupervisorJob keeps one failed child from cancelling the others; uncaught child failures
        // go to the logging handler tagged with this class. The scope lives until destroyAd
        // cancels it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + LoggingExceptionHandler(CoroutineExceptionHandler, "StaticAdRenderer"))
        // One holder per creative, shared by the WebView client and the impression callback, which
        // reads and sets its start, end and paused timing fields.
        val ch = CallbackHolder(PdtimeReporter(env))

        // Optional script tag placed in front of the creative; quotes are
        // escaped so the URL cannot break out of the src attribute.
        var htmlMarkup = markup
        val scriptUrl = env.adViewJsUrl
        if (!scriptUrl.isNullOrBlank()) {
            // For example, a scriptUrl of a"b yields src="a&quot;b". A null or blank URL leaves
            // the markup untouched.
            htmlMarkup = "<script src=\"${scriptUrl.replace("\"", "&quot;")}\"></script>$htmlMarkup"
        }

        // ── WebView setup ─────────────────────────────────────────────────────
        val webView = DebuggableWebView(context).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Security: disable file/content access.
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                // Compatibility mode lets a secure page load some insecure subresources instead of
                // blocking them all.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                setSupportZoom(false)
                // Distinguish SDK traffic from native browsers in exchange logs
                // while keeping the default WebView user agent.
                userAgentString = "$userAgentString MediaNetRenderer/${MNetSDK.VERSION}"
            }
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            // Transparent so the container's background colour or image shows behind and around
            // the creative.
            setBackgroundColor(Color.TRANSPARENT)
            webChromeClient = ConsoleLogClient()
        }

        // ── OM SDK — per-creative cleanup hook ───────────────────────────────
        // Ends this creative's measurement when the WebView is destroyed.
        webView.setOnBeforeDestroy {
            adMeasurer.finish()
        }

        // Injection runs on the final markup, after the script prefix, so the OMID script lands in
        // the same document the WebView loads.
        val omidMarkup = adMeasurer.prepareHtml(htmlMarkup)

        // ── Timeout (optional) ──────────────────────────────────────────────
        val timeoutMs: Long = run {
            // The config value wins; the shared default is read only when the config key is
            // missing or unparseable. Numbers and numeric strings both work, e.g. "2500.7" becomes
            // 2500 after toLong truncation. If neither source yields a number, the timeout is 0.
            when (val raw: Any? = config["render_timeout_ms"]) {
                is Number -> raw.toDouble()
                is String -> DoubleParser.parseDoubleOrNull(raw)
                else -> null
            } ?: when (val raw: Any? = DefaultPlayerConfig.defaultsLazy.value["render_timeout_ms"]) {
                is Number -> raw.toDouble()
                is String -> DoubleParser.parseDoubleOrNull(raw)
                else -> null
            }
        }?.toLong() ?: 0L

        // ── Load content ──────────────────────────────────────────────────────
        scope.launch {
            // Dispatchers.Main posts this work, so when createCreative runs on the main thread the
            // load starts only after it returns, as WebView calls must happen on the main thread.
            loadStaticHtmlContent(
                staticWebView = webView,
                markup = omidMarkup,
                timeoutMs = timeoutMs,
                context = context,
                browserConfig = browserConfig,
                callbacks = callbacks,
                adMeasurer = adMeasurer,
                ch = ch
            )
        }

        // createAdLayout fills this list with the overlay so the OMID registration below can pass
        // it as an additional view.
        val overlayViews: MutableList<View> = mutableListOf()
        // isFullScreen selects screen-fit sizing; other placements give the WebView the creative's
        // dp size converted to pixels.
        val adLayout = createAdLayout(context, webView, width, height, config, callbacks, adMeasurer, overlayViews, env.placement != AdFormat.BANNER)

        // Impression, passing adIdNonce to the tracker.
        env.impressionTracker.track(
            adLayout,
            impressionUrl = adIdNonce,
            minDuration = 1000L,
            onImpression = { notifyImpression(callbacks = callbacks, ch = ch) }
        )
        // Viewability of the ad layout.
        env.impressionTracker.trackWithDefaults(
            view = adLayout,
            onImpression = { notifyViewable(callbacks = callbacks) }
        )
        // OMID session, with publisher overlays and friendly obstructions as
        // additional views.
        env.impressionTracker.trackWithDefaults(
            view = adLayout,
            trackedViews = overlayViews + env.friendlyObstructions.map { it.view },
            onImpression = { startOmidSession(adMeasurer = adMeasurer) }
        )

        // Reported as soon as the view tree exists, whether or not the HTML has finished loading.
        callbacks.delegate.onAdLoaded()

        // The caller owns the returned view and must call cleanup to cancel the scope, end the
        // measurement and destroy the WebView.
        return RenderHandle(
            view = adLayout,
            cleanup = { destroyAd(scope = scope, webView = webView) }
        )
    }

    /**
     * Loads [markup] into the static WebView, with page-load handling and the
     * optional [timeoutMs] delegated to StaticHtmlLoader and its web view client.
     */
    private suspend fun loadStaticHtmlContent(
        staticWebView: DebuggableWebView,
        markup: String,
        timeoutMs: Long,
        context: Context,
        browserConfig: BrowserConfig,
        callbacks: CallbackForwarder,
        adMeasurer: HtmlAdMeasurer,
        ch: CallbackHolder,
    ) {
        // The loader sets a fresh client before loadDataWithBaseURL so its page callbacks and
        // timeout cover this very load.
        StaticHtmlLoader(
            owner = this,
            webView = staticWebView,
            html = markup,
            timeoutMillis = timeoutMs,
            context = context,
            listener = browserConfig,
            callbacks = callbacks,
            viewTracker = adMeasurer,
            renderTimer = ch,
        ).load()
    }

    private companion object {
        private fun notifyClicked(callbacks: CallbackForwarder) {
            callbacks.onAdClicked()
        }

        private fun startOmidSession(adMeasurer: HtmlAdMeasurer) {
            adMeasurer.onImpression()
        }

        private fun notifyViewable(callbacks: CallbackForwarder) {
            callbacks.onAdViewable()
        }

        /**
         * The start time comes from ch, or is stamped now on the first impression. If an end time
         * already exists and no duration was stored yet, the non-negative gap is saved in
         * pausedTime and passed to the listener. The pausedTime check keeps repeated calls from
         * reporting again. Example: start 1000 and end 1800 report 800; an end before the start
         * reports 0.
         */
        private fun notifyImpression(callbacks: CallbackForwarder, ch: CallbackHolder) {
            callbacks.onAdImpression()
            val start = ch.startTime ?: SystemClock.elapsedRealtime().also { ch.startTime = it }
            if (ch.pausedTime == null) {
                ch.endTime?.let { end ->
                    val d = (end - start).coerceAtLeast(0L)
                    ch.pausedTime = d
                    ch.listener(d)
                }
            }
        }

        /**
         * Builds the view hierarchy:
         *   FrameLayout (match_parent, ad background)
         *     ├── WebView ([staticWebView], centered, scaled by [ScaleUtils.bindScaleOnLayout])
         *     └── AdOverlayLayout (publisher overlay, registered as a friendly obstruction)
         */
        fun createAdLayout(
            context: Context,
            staticWebView: DebuggableWebView,
            width: Int,
            height: Int,
            config: Map<String, Any>,
            callbacks: CallbackForwarder,
            adMeasurer: HtmlAdMeasurer,
            overlayViews: MutableList<View>,
            applyAdViewScaling: Boolean,
        ): FrameLayout {
            val widthPx: Int
            val heightPx: Int
            if (applyAdViewScaling) {
                // Full-screen placements: fit the creative's spec dimensions
                // to the screen.
                val metrics = context.resources.displayMetrics
                // Example: a 320×480 dp creative at density 2 targets 640×960 px, which goes to
                // fitDimensions with the screen's pixel size.
                val targetW = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics
                ).toInt()
                val targetH = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
                ).toInt()
                val scaled = ScaleUtils.fitDimensions(
                    targetW, targetH, metrics.widthPixels, metrics.heightPixels
                )
                widthPx = scaled.first
                heightPx = scaled.second
            } else {
                // WebView takes the creative size.
                widthPx = LayoutUtils.dpToPx(
                    context = context,
                    dp = width
                )
                // Same dp-to-px conversion for the height: at density 3, 250 dp becomes 750 px,
                // truncated by toInt.
                heightPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
                ).toInt()
            }
            val staticWebViewLayoutParams =
                FrameLayout.LayoutParams(widthPx, heightPx)
            // Centered so any leftover container space is split evenly around the WebView.
            staticWebViewLayoutParams.gravity = Gravity.CENTER

            staticWebView.layoutParams = staticWebViewLayoutParams

            val container = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Precondition: config must hold ad_background_color and ad_background_image as
                // String values; a missing key or another type makes these casts throw.
                BackgroundLoader.setBackgroundAndLoad(
                    target = this,
                    colorHex = config["ad_background_color"] as String,
                    imageUrl = config["ad_background_image"] as String,
                )
            }

            // Added before the overlay so the overlay draws above the WebView in this FrameLayout.
            container.addView(staticWebView)

            // Fill ratio from config, clamped to [0, 1]; defaults to 0.9.
            var maxFillRatio = 0.9f
            val configuredRatio = (config["max_fill_ratio"] as? Number)?.toFloat()
            // Example: 1.4 becomes 1.0 and 0.5 stays 0.5, while a negative, NaN or non-numeric
            // value keeps 0.9.
            if (configuredRatio != null && !configuredRatio.isNaN() && configuredRatio >= 0f) {
                maxFillRatio = minOf(configuredRatio, 1f)
            }
            ScaleUtils.bindScaleOnLayout(
                container, staticWebView, maxFillRatio
            )

            // ── Overlay layer ─────────────────────────────────────────────
            // On top of the WebView; clicks forward to onAdClicked().
            AdOverlayLayout(
                context, config, applyAdViewScaling, { notifyClicked(callbacks = callbacks) }
            ).let { overlay ->
                container.addView(overlay)
                // Keep the overlay out of OMID viewability measurement.
                adMeasurer.addFriendlyObstruction(
                    overlay,
                    FriendlyObstructionPurpose.OTHER,
                    "ad overlay"
                )
                // Recorded so createCreative can hand the overlay to the OMID tracking
                // registration as an additional view.
                overlayViews.add(overlay)
            }
            return container
        }

        /**
         * Tears down the WebView and cancels the renderer scope.
         */
        fun destroyAd(scope: CoroutineScope, webView: DebuggableWebView) {
            // 1. Cancel the renderer scope.
            scope.cancel()

            // 2. Run the before-destroy hook; failures are ignored.
            try {
                // This is the hook set in createCreative, so invoking it calls adMeasurer.finish.
                // The finally clears it so a second teardown cannot run it again, even if it
                // threw.
                val fn = webView.onBeforeDestroy
                fn?.invoke()
            } catch (t: Throwable) {
            } finally {
                webView.onBeforeDestroy = null
            }

            // 3. Stop any pending page load.
            webView.stopLoading()

            // Disable JavaScript so nothing queued runs during teardown.
            webView.settings.javaScriptEnabled = false

            // 4. Detach from the parent.
            (webView.parent as? ViewGroup)?.removeView(webView)

            // 5. Navigate to blank.
            webView.loadUrl("about:blank")

            // 6. Remove child view hierarchy.
            webView.removeAllViews()

            // 7. Detach clients so they no longer reference the renderer.
            webView.webViewClient = WebViewClient()
            // Dropping the chrome client releases the ConsoleLogClient set during setup before the
            // WebView is destroyed.
            webView.webChromeClient = null

            // 8. Destroy the WebView. Must be last.
            webView.destroy()
        }
    }
}
