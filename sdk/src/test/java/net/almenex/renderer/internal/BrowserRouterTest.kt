/*
 * Tests BrowserRouter's click routing in two ways. The first test clicks a banner through its
 * WebViewClient and follows the started intent into MNetBrowserActivity. The second calls
 * BrowserRouter.route directly with a BrowserConfig. Both read results from the application's
 * queue of started activities, which next() drains one intent at a time. Both also depend on the
 * Robolectric system clock, because a second click within 500 ms of the last one is dropped. For
 * that reason, every route() call moves the clock forward first.
 */
package net.almenex.renderer.internal

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import net.almenex.renderer.TestHost
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.standalone.MNetBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Clicks through BrowserRouter to MNetBrowserActivity, a Custom Tab or outside intents. */
@RunWith(RobolectricTestRunner::class)
class BrowserRouterTest {
    private val app get() = TestHost.app
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next started
     * activity, or null when nothing was started since the last call.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun bannerClickOpensTheLandingPageInMNetBrowserActivity() {
        // The init outcome is ignored here; the checks below rely on the config served by default,
        // which supplies the close delay and the landing-page script URL.
        val (server, _) = TestHost.startAndInit()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var clicked = false
        val banner = MNetBannerView(activity).apply {
            setListener(object : MNetBannerView.Listener { override fun onAdClicked() { clicked = true } })
        }
        banner.loadAd("<a href=\"https://shop.example/p\">buy</a>", 320 to 50)
        // The banner's first child is a container, and that container's first child is the WebView
        // that gets the click.
        val web = (banner.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // The client is set after loadAd, so the test polls for it before calling into it.
        TestHost.awaitMain { shadowOf(web).webViewClient != null }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The request is a main-frame GET with hasGesture true, which is what a user's tap on the
        // link produces.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://shop.example/p")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })
        // The click must both start an activity and reach the banner listener's onAdClicked.
        val intent = next()!!
        assertTrue(clicked)
        assertEquals(MNetBrowserActivity::class.java.name, intent.component?.className)
        assertEquals(1500, intent.getIntExtra("extra_close_delay_ms", 0)) // browser_offset_timer_ms
        assertTrue(intent.getStringExtra("extra_js_url")!!.endsWith("/media/landing_page.js"))
        // Building the activity from the router's intent makes it load extra_url in its own
        // WebView, as lastLoadedUrl shows.
        val browser = Robolectric.buildActivity(MNetBrowserActivity::class.java, intent).setup().get()
        assertEquals("https://shop.example/p", shadowOf(browser.webView).lastLoadedUrl)
        server.stop()
    }

    @Test
    fun routingRules() {
        // Routes an https URL to MNetBrowserActivity with the URL in extra_url (checked below);
        // copy() changes only landingPageTarget to reach the other two targets.
        val config = BrowserConfig("mnet-browser1", 0, null)
        fun route(url: String, cfg: BrowserConfig = config): Intent? {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) // past the last click (the clock restarts per test)
            BrowserRouter.route(cfg, app, url)
            return next()
        }
        // Each of these non-web schemes leaves as an ACTION_VIEW intent whose data is the URL,
        // unchanged.
        for (url in listOf("tel:123", "sms:123", "mailto:a@b.example", "geo:0,0", "market://details?id=x")) {
            val intent = route(url)!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // None of these schemes starts anything, so next() returns null for each.
        for (url in listOf("javascript:alert(1)", "file:///sdcard/x", "intent://x#Intent;end", "data:text/html,x", "content://x"))
            assertNull(url, route(url))
        assertEquals("https://a.example/x", route("a.example/x")!!.getStringExtra("extra_url"))
        // With target external, the page goes to an outside ACTION_VIEW intent. With
        // in-app-browser, it becomes a Custom Tab intent, recognised by its session extra.
        assertEquals(Intent.ACTION_VIEW, route("https://a.example", config.copy(landingPageTarget = "external"))!!.action)
        val tab = route("https://a.example", config.copy(landingPageTarget = "in-app-browser"))!!
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // A second click within 500 ms goes nowhere.
        assertEquals("https://a.example/1", route("https://a.example/1")!!.getStringExtra("extra_url"))
        BrowserRouter.route(config, app, "https://a.example/2")
        assertNull(next())
        // Without a URL the in-app browser closes at once.
        assertTrue(Robolectric.buildActivity(MNetBrowserActivity::class.java).setup().get().isFinishing)
    }
}
