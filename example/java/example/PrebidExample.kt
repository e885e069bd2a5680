/* The host's part for job 16: a Prebid Mobile host (the stand-in) registers MNetPluginRenderer and
 * calls it as Prebid would, with bid responses made from bid JSON. */
package example

import adserver.AdServerStandIn
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse
import net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.prebid.MNetPluginEventListener
import net.almenex.renderer.prebid.MNetPluginRenderer
import net.almenex.renderer.standalone.MNetInterstitialActivity
import net.almenex.renderer.standalone.PodInterstitialActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object PrebidExample {
    fun run(context: Context, server: AdServerStandIn, base: String) {
        val plugin = MNetPluginRenderer(context, "example-cid", base)
        var init: String? = null
        plugin.initialize(object : MNetInitListener {
            override fun onReady() { init = "ready" }
            override fun onSetupFailed(error: String) { init = "failed: $error" }
        })
        awaitMain { init != null }
        val register = PrebidMobilePluginRegister.getInstance()
        println("MNetPluginRenderer.initialize -> $init; registered=${register.containsPlugin(plugin.name)}")
        val host = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()

        // Banner: the host picks the renderer for the winning bid and asks it for a view.
        val bannerUnit = AdUnitConfiguration("banner-config", false)
        val bannerResponse = BidResponse(response(base, bid(base, "b1", "<html><body>prebid banner</body></html>", 320, 50, winner = true)))
        val renderer = register.getPluginForPreferredRenderer(bannerResponse, bannerUnit)
        println("getPluginForPreferredRenderer -> ${renderer?.name} ${renderer?.version}")
        val pluginEvents = mutableListOf<String>()
        register.registerEventListener(object : MNetPluginEventListener {
            override fun onEvent(event: MNetAdEvent) { pluginEvents += "${event.eventType}/${event.format}/${event.adUnitCode}" }
        }, bannerUnit.fingerprint)
        val bannerCalls = mutableListOf<String>()
        val view = renderer!!.createBannerAdView(host, object : DisplayViewListener {
            override fun onAdLoaded() { bannerCalls += "onAdLoaded" }
            override fun onAdDisplayed() { bannerCalls += "onAdDisplayed" }
            override fun onAdFailed(exception: AdException) { bannerCalls += "onAdFailed(${exception.message})" }
            override fun onAdClicked() { bannerCalls += "onAdClicked" }
            override fun onAdClosed() { bannerCalls += "onAdClosed" }
        }, null, bannerUnit, bannerResponse)
        host.setContentView(view)
        awaitMain(300) { false }
        // the WebView engine's part: the page reports finished
        allViews(view).filterIsInstance<WebView>().forEach { shadowOf(it).webViewClient?.onPageFinished(it, "about:blank") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        awaitMain(300) { false }
        println("createBannerAdView -> ${view.javaClass.simpleName}; listener=$bannerCalls; plugin events=$pluginEvents")
        register.unregisterEventListener(bannerUnit.fingerprint)

        // Interstitial, rewarded and a pod: the host asks for a controller, loads and shows.
        fun interstitial(label: String, unit: AdUnitConfiguration, response: BidResponse) {
            val calls = mutableListOf<String>()
            val controller = renderer.createInterstitialController(host, object : InterstitialControllerListener {
                override fun onInterstitialReadyForDisplay() { calls += "ready" }
                override fun onInterstitialFailedToLoad(exception: AdException) { calls += "failed(${exception.message})" }
                override fun onInterstitialDisplayed() { calls += "displayed" }
                override fun onInterstitialClicked() { calls += "clicked" }
                override fun onInterstitialClosed() { calls += "closed" }
                override fun onUserEarnedReward() { calls += "reward" }
            }, unit, response)
            controller.loadAd(unit, response)
            awaitMain { calls.isNotEmpty() }
            controller.show()
            awaitMain(500) { false }
            val started = shadowOf(host).nextStartedActivity
            println("$label: ${controller.javaClass.simpleName} -> $calls; show() started ${started?.component?.shortClassName}")
            if (label == "rewarded" && started != null) {
                val shown = Robolectric.buildActivity(MNetInterstitialActivity::class.java, started).setup()
                allViews(shown.get().window.decorView).filterIsInstance<WebView>()
                    .forEach { shadowOf(it).webViewClient?.onPageFinished(it, "about:blank") }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
                shown.get().closeButton?.performClick()
                shadowOf(Looper.getMainLooper()).idle()
                shown.pause().stop().destroy()
                println("  rewarded shown for 10 s and closed -> $calls")
            }
            if (label == "pod" && started != null) {
                val pod = Robolectric.buildActivity(PodInterstitialActivity::class.java, started).setup()
                println("  pod on screen -> $calls")
                pod.get().finish()
                pod.pause().stop().destroy()
                println("  pod finished -> $calls")
            }
        }
        interstitial("interstitial", AdUnitConfiguration("inter-config", false),
            BidResponse(response(base, bid(base, "i1", "<html><body>prebid interstitial</body></html>", 320, 480, winner = true))))
        interstitial("rewarded", AdUnitConfiguration("rewarded-config", true),
            BidResponse(response(base, bid(base, "r1", "<html><body>prebid rewarded</body></html>", 320, 480, winner = true))))
        interstitial("pod", AdUnitConfiguration("pod-config", false), BidResponse(response(base,
            bid(base, "p1", "<html><body>pod 1</body></html>", 320, 480, winner = true, seq = 1),
            bid(base, "p2", null, 320, 480, seq = 2, cacheUrl = "$base/media/p2.html"),
            bid(base, "p3", "<html><body>pod 3</body></html>", 320, 480, seq = 3))))
        awaitMain(2_000) { false }
        println("win notices and creative fetches seen by the stand-in: " +
            server.requests().map { it.path }.filter { it.startsWith("/track/win") || it.startsWith("/track/nurl") || it.startsWith("/media/p2") })
    }

    private fun allViews(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private fun bid(base: String, id: String, adm: String?, w: Int, h: Int, winner: Boolean = false, seq: Int? = null, cacheUrl: String? = null): String {
        val prebid = StringBuilder("\"meta\":{\"rendererName\":\"MediaNetRenderer\"},\"events\":{\"win\":\"$base/track/win-$id\"}")
        if (winner) prebid.append(",\"targeting\":{\"hb_pb\":\"1.00\"}")
        if (cacheUrl != null) prebid.append(",\"cache\":{\"bids\":{\"url\":\"$cacheUrl\"}}")
        val pod = if (seq != null) ",\"adpod_config\":{\"pod_seq\":$seq}" else ""
        val admField = if (adm != null) "\"adm\":\"$adm\"," else ""
        return """{"id":"$id","impid":"imp-1","price":1.5,"crid":"cr-$id",$admField"w":$w,"h":$h,
            "nurl":"$base/track/nurl-$id","ext":{"prebid":{$prebid}$pod}}"""
    }

    private fun response(base: String, vararg bids: String) =
        """{"id":"resp-1","seatbid":[{"seat":"example-seat","bid":[${bids.joinToString(",")}]}],
            "ext":{"pbslogs":{"reqtid":"req-1"}}}"""
}
