/*
 * The start: one short host app for the SDK, run under Robolectric with the README's command. It
 * starts the ad-server stand-in, initializes the SDK against it and uses each entry point of the
 * public API once, as an app would, printing the listener callbacks it gets. Robolectric has no
 * WebView or media engine and starts no activity, so the app plays their part where the SDK waits on
 * them (a page finished, a video surface, a started activity created with the window focus), and it
 * moves the clock on while an ad is on screen.
 */
package example

import adserver.AdServerStandIn
import android.app.Activity
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.net.URL
import java.time.Duration
import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.TestHost.awaitMain
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.logging.MNetLogListener
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.prebid.MNetPluginRenderer
import net.almenex.renderer.standalone.MNetBannerView
import net.almenex.renderer.standalone.MNetInterstitial
import net.almenex.renderer.standalone.MNetInterstitialActivity
import net.almenex.renderer.standalone.MNetRewardedAd
import net.almenex.renderer.standalone.PodInterstitialActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<String>()

    @Test
    fun run() {
        val server = AdServerStandIn()
        val base = server.start()
        println("ad server stand-in at $base")
        initialize(base)
        // The app's screen: one activity, shown with the window focus.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true).get()
        banner(host, base)
        interstitials(host)
        adapter(host)
        prebid(host, base)
        server.stop()
    }

    private fun initialize(base: String) {
        // Before initialize: the app routes the SDK's log, its consent tool has stored the IAB
        // strings, and the app says whether it is directed at children.
        val logged = mutableMapOf<String, Int>()
        MNetLogger.listener = object : MNetLogListener {
            override fun onLog(level: String, tag: String, message: String) { synchronized(logged) { logged.merge(level, 1, Int::plus) } }
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", "CPexampleTC").putString("IABUSPrivacy_String", "1YNN").commit()
        MNetSDK.setSubjectToCOPPA(false)
        MNetSDK.initialize(app, MNetInitConfiguration.builder("example-cid").setOtaBaseUrl(base).build(), object : MNetInitListener {
            override fun onReady() { got += "onReady" }
            override fun onSetupFailed(error: String) { got += "onSetupFailed($error)" }
        })
        awaitMain { got.isNotEmpty() }
        report("MNetSDK.initialize")
        println("MNetLogger.listener got these lines by level: ${synchronized(logged) { logged.toMap() }}")
    }

    private fun banner(host: Activity, base: String) {
        val banner = MNetBannerView(host)
        host.setContentView(banner)
        banner.setListener(object : MNetBannerView.Listener {
            override fun onAdLoaded() { got += "onAdLoaded" }
            override fun onAdFailed(error: MNetAdError) { got += "onAdFailed(${error.message})" }
            override fun onAdClicked() { got += "onAdClicked" }
            override fun onAdDisplayed() { got += "onAdDisplayed" }
            override fun onAdClosed() { got += "onAdClosed" }
            override fun onAdEvent(event: MNetAdEvent) { got += "event ${event.eventType}" }
        })

        // HTML: the page is seen for a second, then the user taps its link.
        banner.loadAd("<a href=\"https://example.com/landing\">Shop now</a>", 320 to 50)
        val html = finishPages(banner).single()
        advance(1_000)
        shadowOf(html).webViewClient.shouldOverrideUrlLoading(html, tap("https://example.com/landing"))
        val browser = launch(MNetBrowserActivity::class.java)
        report("MNetBannerView HTML", "the link opened ${browser?.get()?.javaClass?.simpleName}")
        browser?.pause()?.stop()?.destroy()

        // MRAID: the page calls mraid.expand() and then mraid.close(); its WebView sends them as
        // mraid:// navigations, which the engine hands to the SDK's WebViewClient.
        banner.loadAd("<script src=\"mraid.js\"></script><div onclick=\"mraid.expand()\">MRAID</div>", 320 to 50)
        val mraid = finishPages(banner).single()
        advance(500)
        shadowOf(mraid).webViewClient.shouldOverrideUrlLoading(mraid, "mraid://expand")
        val expanded = launch(MraidActivity::class.java)
        report("MNetBannerView MRAID", "expand showed ${expanded?.get()?.javaClass?.simpleName}")
        shadowOf(mraid).webViewClient.shouldOverrideUrlLoading(mraid, "mraid://close")
        awaitMain(500) { false }
        report("  mraid.close", "the expanded ad closed (MraidActivity finishing=${expanded?.get()?.isFinishing})")
        expanded?.pause()?.stop()?.destroy()

        // VAST: the markup comes from the ad server; the media engine plays a 10 s video.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        banner.loadAd(URL("$base/vast/inline.xml").readText(), 300 to 250)
        awaitMain { "onAdDisplayed" in got || got.any { it.startsWith("onAdFailed") } }
        views(banner).filterIsInstance<TextureView>().forEach { it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 250) }
        advance(12_000)
        report("MNetBannerView VAST")
        banner.destroy()
    }

    private fun interstitials(host: Activity) {
        val adm = "<html><body><a href=\"https://example.com/landing\">Example ad</a></body></html>"
        val interstitial = MNetInterstitial(host)
        interstitial.listener = object : MNetInterstitial.Listener {
            override fun onAdLoaded() { got += "onAdLoaded" }
            override fun onAdDisplayed() { got += "onAdDisplayed" }
            override fun onAdDismissed() { got += "onAdDismissed" }
            override fun onAdFailed(error: MNetAdError) { got += "onAdFailed(${error.message})" }
        }
        interstitial.load(adm, 320 to 480)
        interstitial.show()
        watchAndClose()
        report("MNetInterstitial")
        interstitial.destroy()

        val rewarded = MNetRewardedAd(host)
        rewarded.listener = object : MNetRewardedAd.Listener {
            override fun onAdLoaded() { got += "onAdLoaded" }
            override fun onAdDisplayed() { got += "onAdDisplayed" }
            override fun onAdDismissed() { got += "onAdDismissed" }
            override fun onUserEarnedReward() { got += "onUserEarnedReward" }
            override fun onAdFailed(error: MNetAdError) { got += "onAdFailed(${error.message})" }
        }
        rewarded.load(adm, 320 to 480)
        rewarded.show()
        watchAndClose()
        report("MNetRewardedAd")
        rewarded.destroy()
    }

    /** The user watches the interstitial that show() started until its close button appears, and taps it. */
    private fun watchAndClose() {
        val screen = launch(MNetInterstitialActivity::class.java) ?: return
        finishPages(screen.get().window.decorView)
        advance(7_000)
        tapButton(screen.get().window.decorView, "Close")
        screen.pause().stop().destroy()
    }

    private fun adapter(host: Activity) {
        // A mediation adapter renders the winning bid's markup as a banner, and releases it.
        val callbacks = object : MNetAdCallbacks {
            override fun onAdLoaded() { got += "onAdLoaded" }
            override fun onAdFailed(error: MNetAdError) { got += "onAdFailed(${error.message})" }
            override fun onAdDisplayed() { got += "onAdDisplayed" }
            override fun onAdImpression() { got += "onAdImpression" }
            override fun onAdViewable() { got += "onAdViewable" }
        }
        val view = MNetRenderer.renderBanner(host, RenderRequest("<html><body>adapter banner</body></html>", 320 to 50,
            crid = "cr-1", bdp = 1.25, bidderId = "example-bidder", key = "banner-1"), callbacks)
        host.setContentView(view)
        finishPages(view)
        advance(2_000)
        report("MNetRenderer.renderBanner")
        MNetRenderer.releaseAd("banner-1")

        // A rewarded pod of two ads from the bid response: parsed, preloaded, then shown.
        val slots = PodResponseParser.parse((1..2).map { seq ->
            PodResponseParser.PodBid("<html><body>pod ad $seq</body></html>", 320, 480,
                JSONObject().put("id", "p$seq").put("ext", JSONObject().put("pod_seq", seq)).toString(),
                "example-bidder", crid = "pod-$seq", bdp = 1.0)
        })!!
        val preloader = MNetRenderer.createPodPreloader(slots, isRewarded = true, configId = null)
        var preloaded = false
        preloader.preload(host, { prepared -> prepared.forEach { it.handle?.let { h -> finishPages(h.view) } }; preloaded = true }, { got += "preload failed" })
        awaitMain { preloaded || got.isNotEmpty() }
        MNetRenderer.showPodInterstitial(host, slots, preloader, isRewarded = true, configId = null,
            onShown = { got += "onShown" }, onDismissed = { got += "onDismissed" }, onUserEarnedReward = { got += "onUserEarnedReward" })
        val pod = launch(PodInterstitialActivity::class.java)
        // Each ad stays on screen for its time; the engine finishes each page as it is shown.
        repeat(8) { pod?.let { finishPages(it.get().window.decorView) }; advance(2_000) }
        pod?.let { tapButton(it.get().window.decorView, "Close"); if (it.get().isFinishing) it.pause().stop().destroy() }
        report("MNetRenderer.showPodInterstitial (${slots.size} ads)")
        preloader.destroy()
    }

    private fun prebid(host: Activity, base: String) {
        // Prebid's host registers the plug-in, picks it for a bid that names it and asks it for a banner view.
        val plugin = MNetPluginRenderer(app, "example-cid", base)
        plugin.initialize(object : MNetInitListener {
            override fun onReady() { got += "onReady" }
            override fun onSetupFailed(error: String) { got += "onSetupFailed($error)" }
        })
        awaitMain { got.isNotEmpty() }
        val register = PrebidMobilePluginRegister.getInstance()
        report("MNetPluginRenderer.initialize", "registered=${register.containsPlugin(plugin.name)}")
        val unit = AdUnitConfiguration("banner-config", false)
        val response = BidResponse("""{"id":"resp-1","seatbid":[{"seat":"example-seat","bid":[{"id":"b1","impid":"imp-1",
            "price":1.5,"crid":"cr-b1","adm":"<html><body>prebid banner</body></html>","w":320,"h":50,
            "ext":{"prebid":{"meta":{"rendererName":"MediaNetRenderer"},"targeting":{"hb_pb":"1.00"}}}}]}]}""")
        val renderer = register.getPluginForPreferredRenderer(response, unit)!!
        val view = renderer.createBannerAdView(host, object : DisplayViewListener {
            override fun onAdLoaded() { got += "onAdLoaded" }
            override fun onAdDisplayed() { got += "onAdDisplayed" }
            override fun onAdFailed(exception: AdException) { got += "onAdFailed(${exception.message})" }
            override fun onAdClicked() { got += "onAdClicked" }
            override fun onAdClosed() { got += "onAdClosed" }
        }, null, unit, response)
        host.setContentView(view)
        finishPages(view)
        advance(2_000)
        report("${renderer.name}.createBannerAdView")
    }

    /** Prints the callbacks got since the last report, and [more]. */
    private fun report(what: String, more: String = "") {
        awaitMain(300) { false }
        println("$what -> ${got.joinToString().ifEmpty { "(no callback)" }}" + if (more.isEmpty()) "" else "; $more")
        got.clear()
    }

    private val finished = mutableSetOf<WebView>()

    /** The WebView engine's part: each page under [root] not yet finished has finished loading. */
    private fun finishPages(root: View): List<WebView> {
        awaitMain(300) { false } // the SDK starts its loads on the main looper
        return views(root).filterIsInstance<WebView>().filter { finished.add(it) }
            .onEach { shadowOf(it).webViewClient?.onPageFinished(it, "about:blank") }
    }

    /** The system's part: creates the last activity of [cls] that was started, shown with the window focus. */
    private fun <T : Activity> launch(cls: Class<T>): ActivityController<T>? {
        awaitMain(300) { false }
        return generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == cls.name }
            ?.let { Robolectric.buildActivity(cls, it).setup().windowFocusChanged(true) }
    }

    /** The user taps the shown button that reads [label] (as a screen reader names it). */
    private fun tapButton(root: View, label: String) {
        views(root).lastOrNull { it.contentDescription == label && it.isShown }?.performClick()
        awaitMain(300) { false }
    }

    /** A link tapped in the page, as the WebView reports the navigation. */
    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The clock moves on [ms] in 100 ms steps, giving the SDK's threads time to keep up. */
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
