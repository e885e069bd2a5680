/* The Prebid host (the stand-in) registers MNetPluginRenderer and calls it as Prebid would. */
package net.almenex.renderer.prebid

import adserver.AdServerStandIn
import android.app.Activity
import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException
import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse
import net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrebidPluginTest {
    /**
     * Builds a BidResponse with one seat holding the given bids, plus a pbslogs reqtid of tid-1.
     */
    private fun response(base: String, vararg bids: String) =
        BidResponse("""{"id":"r","seatbid":[{"seat":"seat-a","bid":[${bids.joinToString(",")}]}],"ext":{"pbslogs":{"reqtid":"tid-1"}}}""")

    private fun bid(base: String, id: String, adm: String?, prebid: String = "") = """{"id":"$id","price":1.0,"crid":"cr-$id","w":320,"h":480,
        ${if (adm != null) "\"adm\":\"$adm\"," else ""}"nurl":"$base/track/nurl-$id",
        "ext":{"prebid":{"meta":{"rendererName":"MediaNetRenderer"}$prebid}}}"""

    /**
     * Implements both listener interfaces into one list. Banner and interstitial callbacks with
     * the same meaning share a name.
     */
    private class Calls : DisplayViewListener, InterstitialControllerListener {
        val list = mutableListOf<String>()
        override fun onAdLoaded() { list += "loaded" }
        override fun onAdDisplayed() { list += "displayed" }
        override fun onAdFailed(exception: AdException) { list += "failed" }
        override fun onAdClicked() { list += "clicked" }
        override fun onAdClosed() { list += "closed" }
        override fun onInterstitialReadyForDisplay() { list += "ready" }
        override fun onInterstitialFailedToLoad(exception: AdException) { list += "failedToLoad" }
        override fun onInterstitialDisplayed() { list += "displayed" }
        override fun onInterstitialClicked() { list += "clicked" }
        override fun onInterstitialClosed() { list += "closed" }
        override fun onUserEarnedReward() { list += "reward" }
    }

    @Test
    fun hostRendersBannerAndInterstitialThroughThePlugin() {
        val server = AdServerStandIn()
        val base = server.start()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val register = PrebidMobilePluginRegister.getInstance()
        val plugin = MNetPluginRenderer(host, "prebid-cid", base)
        val unit = AdUnitConfiguration("unit-1", false)
        val banner = response(base, bid(base, "b1", "<p>banner</p>"))
        var init: String? = null
        plugin.initialize(object : MNetInitListener {
            override fun onReady() { init = "ready" }
            override fun onSetupFailed(error: String) { init = error }
        })
        // registered at once, but the render gate stays shut until the SDK is ready
        assertTrue(register.containsPlugin("MediaNetRenderer"))
        // containsPlugin shows the plugin at once, yet no bid is routed to it before the SDK
        // reports ready.
        assertNull(register.getPluginForPreferredRenderer(banner, unit))
        TestHost.awaitMain { init != null }
        assertEquals("ready", init)
        // After onReady, a bid naming MediaNetRenderer is routed to this exact plugin instance.
        assertSame(plugin, register.getPluginForPreferredRenderer(banner, unit))

        val events = mutableListOf<String>()
        // Ad events for this unit reach the listener keyed by its fingerprint, written as
        // eventType/adUnitCode.
        register.registerEventListener(object : MNetPluginEventListener {
            override fun onEvent(event: MNetAdEvent) { events += "${event.eventType}/${event.adUnitCode}" }
        }, unit.fingerprint)
        val display = Calls()
        plugin.createBannerAdView(host, display, null, unit, banner)
        // The banner loads within the call, and the win is reported as bidWon for unit-1.
        assertEquals(listOf("loaded"), display.list)
        assertEquals(listOf("bidWon/unit-1"), events)
        val empty = Calls()
        plugin.createBannerAdView(host, empty, null, unit, response(base, bid(base, "b2", " ")))
        assertEquals(listOf("failed"), empty.list)
        assertTrue(TestHost.awaitMain { server.requestsTo("/log").any { "evtid=render_error&" in it.path && "crid=cr-b2" in it.path } })

        // interstitial whose markup must be fetched from the cache first; the win notice goes out
        val inter = Calls()
        // adm is null and the markup sits at the cache URL, so it has to be fetched.
        val cached = response(base, bid(base, "i1", null, ""","cache":{"bids":{"url":"$base/media/i1.html"}}"""))
        val controller = plugin.createInterstitialController(host, inter, unit, cached)
        controller.loadAd(unit, cached)
        assertTrue(TestHost.awaitMain { inter.list.isNotEmpty() })
        assertEquals(listOf("ready"), inter.list)
        assertTrue(server.requests().any { it.path == "/media/i1.html" } && server.requests().any { it.path == "/track/nurl-i1" })
        // a later winner without markup fails the load, and show() no longer shows the earlier ad
        controller.loadAd(unit, response(base, bid(base, "i2", " ")))
        // The blank bid loaded on the same controller is reported as failedToLoad.
        assertTrue(TestHost.awaitMain { "failedToLoad" in inter.list })
        controller.show()
        // show() starts no activity, so the first ad is not shown.
        assertNull(shadowOf(host).nextStartedActivity)
        server.stop()
    }
}
