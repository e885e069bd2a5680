/*
 * Turns ad markup into a configured WebView inside a full-size FrameLayout and returns both, with
 * the WebView as cleanup, in a RenderHandle. createPlayer builds one HtmlOmsdkAdMeasurer per
 * render, registers the environment's friendly obstructions with it, has it prepare the HTML and
 * loads the result. createAdLayout then sizes and centres the WebView and stacks an AdOverlayView
 * above it, registering that overlay as one more obstruction. Two impression tracks are set on the
 * container: one runs onDestroyRenderer, the other reports the impression to the session. The
 * session is finished from the WebView's onBeforeDestroy hook.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose

class StaticAdRenderer : PlayerFactory {

    override fun createPlayer(
        env: RenderEnv,
        context: Context,
        adMarkup: String,
        width: Int,
        height: Int,
        controls: LinkedHashMap<String, Any>,
        browserConfig: BrowserConfig,
        callbacks: TrackingAdCallbacks,
        creativeId: String?,
        onDestroyRenderer: (() -> Unit)?
    ): RenderHandle {

        MNetLogger.d(TAG, "Rendering ${width}×${height}")

        val htmlSession = HtmlOmsdkAdMeasurer(context)

        // Each SDK purpose maps one to one onto the OM SDK enum; the when is used as an
        // expression, so it must cover every value of the purpose enum or this will not compile.
        env.friendlyObstructions.forEach { spec ->
                val landingPurpose = when (spec.purpose) {
                    MNetFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
                    MNetFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
                    MNetFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
                    MNetFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
                }
                htmlSession.addFriendlyObstruction2(spec.view, landingPurpose, spec.reason)
        }

        val scriptUrl = env.scriptUrl
        var markup = adMarkup
        // Prepend the environment's script tag, with quotes in its URL escaped
        if (scriptUrl != null && !scriptUrl.isBlank()) {
            val escapedUrl = scriptUrl.replace("\"", "&quot;")
            // For example, a script URL of a"b becomes <script src="a&quot;b"></script> ahead of
            // the ad markup.
            markup = "<script src=\"$escapedUrl\"></script>$markup"
        }

        // A viewport tag that blocks user zoom and a style that removes body margins, padding and
        // scrolling are put ahead of the markup, and the whole string goes through the session
        // before loading.
        val finalHtml = htmlSession.prepareHtml(
            "\n            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n            <style>body { margin:0; padding:0; overflow:hidden; }</style>\n        " + markup
        )

        // Starts empty and is filled by createAdLayout with the overlay view, so it must be read
        // only after that call returns.
        val obstructionViews = mutableListOf<View>()

        val webView = DebuggableWebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setGeolocationEnabled(false)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.setSupportZoom(false)
            // Keeps the WebView's default user agent and adds a renderer tag with the SDK version.
            settings.userAgentString = "${settings.userAgentString} MediaNetRenderer/${MNetSDK.VERSION}"
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)

            // Ties the session's lifetime to the WebView, so the session is finished whenever the
            // WebView held by the cleanup reference is destroyed.
            onBeforeDestroy = { finishSession(htmlSession) }
            webViewClient = StaticAdWebViewClient(
                callbacks = callbacks,
                context = context,
                browserConfig = browserConfig,
                htmlAdMeasurer = htmlSession
            )
            webChromeClient = JsConsoleChromeClient()
        }

        // A null base URL means the markup has no page origin of its own, so any script URL added
        // above must be absolute to load.
        webView.loadDataWithBaseURL(
            /* baseUrl = */ null,
            /* data = */ finalHtml,
            /* mimeType = */ "text/html",
            /* encoding = */ "UTF-8",
            /* historyUrl = */ null
        )

        // Only the interstitial format gets its size fitted to the screen; every other format uses
        // the requested size as is.
        val isInterstitial = env.adFormat == AdFormat.INTERSTITIAL
        val rootContainer = createAdLayout(
            context = context,
            webView = webView,
            width = width,
            height = height,
            controls = controls,
            callbacks = callbacks,
            htmlSession = htmlSession,
            obstructionViews = obstructionViews,
            isInterstitial = isInterstitial
        )

        // First track passes the creative id and, when it fires, runs onDestroyRenderer if one was
        // given.
        env.impressionTracker.trackImpression(
            view = rootContainer, creativeId = creativeId, onImpressionFired = { runIfPresent(onDestroyRenderer) })
        // Combines the overlay added during layout with the environment's obstruction views as
        // custom views for the second track.
        val allViews = obstructionViews + env.friendlyObstructions.map { it.view }
        env.impressionTracker.trackImpression(
            view = rootContainer, creativeId = null, customViews = allViews, onImpressionFired = { reportImpression(htmlSession) })


        // Reported as soon as loading starts, since loadDataWithBaseURL returns without waiting
        // for the page.
        callbacks.delegate.onAdLoaded()


        return RenderHandle(container = rootContainer, cleanup = CleanupReference2(webView))
    }

    private fun createAdLayout(
        context: Context,
        webView: DebuggableWebView,
        width: Int,
        height: Int,
        controls: LinkedHashMap<String, Any>,
        callbacks: TrackingAdCallbacks,
        htmlSession: HtmlOmsdkAdMeasurer,
        obstructionViews: MutableList<View>,
        isInterstitial: Boolean
    ): FrameLayout {
        if (isInterstitial) {
            val dm = context.resources.displayMetrics
            val wPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics).toInt()
            val hPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics).toInt()
            // Width and height are first converted from dp to pixels, e.g. 320×480 dp at density 2
            // gives 640×960 px, then passed with the screen's pixel size to fitDimensions, whose
            // pair becomes the WebView size.
            val (finalW, finalH) = fitDimensions(wPx, hPx, dm.widthPixels, dm.heightPixels)
            webView.layoutParams = FrameLayout.LayoutParams(finalW, finalH).apply {
                gravity = Gravity.CENTER
            }
        } else {
            val wPx = context.dpToPx(width)
            val hPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics).toInt()
            webView.layoutParams = FrameLayout.LayoutParams(wPx, hPx).apply {
                gravity = Gravity.CENTER
            }
        }

        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The controls map must hold this key with a String value, or the cast throws.
            val bgColor = controls["ad_background_color"] as String
            setBackgroundColor(parseColorOrFallback(bgColor, fallbackHex = "#FFFFFF"))
        }
        // The WebView is added before the overlay, so the overlay draws on top and receives
        // touches first.
        container.addView(webView)

        val overlayView = AdOverlayView(
            context, controls, isInterstitial, onAdClicked = { notifyAdClicked(callbacks) })
        container.addView(overlayView)
        // The overlay covers the ad, so it is declared as an obstruction with purpose OTHER.
        htmlSession.addFriendlyObstruction2(
            overlayView, FriendlyObstructionPurpose.OTHER, "ad overlay"
        )

        obstructionViews.add(overlayView)

        return container
    }

    companion object {
        private const val TAG = "StaticAdRenderer"

        /**
         * A null callback is skipped.
         */
        private fun runIfPresent(callback: (() -> Unit)?) {
            callback?.invoke()
        }

        private fun finishSession(trackingSession: HtmlOmsdkAdMeasurer) {
            trackingSession.finish()

        }

        private fun reportImpression(trackingSession: HtmlOmsdkAdMeasurer) {
            trackingSession.onImpression()

        }

        private fun notifyAdClicked(callbacks: MNetAdCallbacks) {
            callbacks.onAdClicked()

        }
    }
}
