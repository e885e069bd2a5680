/*
 * VAST video as an app shows it: MNetBannerView and MNetInterstitial with VAST markup from the
 * ad-server stand-in, played to the end, its trackers and error URLs received by the stand-in,
 * half-and-half on a click-through, and the Open Measurement sessions on the OMID stand-in.
 * Robolectric has no media engine or compositor: the test gives MediaPlayer a 10 s medium, hands
 * the TextureView its surface and advances the clock.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.iab.omid.library.medianet.Omid
import com.iab.omid.library.medianet.adsession.AdSession
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.TestHost
import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity
import net.almenex.renderer.standalone.MNetBannerView
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose
import net.almenex.renderer.standalone.MNetInterstitial
import net.almenex.renderer.standalone.MNetInterstitialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VastVideoTest {
    companion object {
        // One SDK per test JVM: the test methods share it.
        private val server by lazy { TestHost.startAndInit().first }
    }

    private val base get() = server.baseUrl()
    private lateinit var host: Activity

    @Before fun setUp() {
        // Touches server only to force that first start before the test body runs.
        server
        // Clears control overrides that other tests set, such as hnh_enabled or companion_enabled.
        MNetSDK.setControlsOverride(emptyMap())
        // Every medium given to MediaPlayer reports a 10,000 ms duration and no preparation delay.
        // That figure fixes the quartiles and the 00:00:10.000 complete position checked below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // A bare host activity, given window focus, holds the ad views.
        host = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    }

    private fun tag(name: String) = URL("$base/vast/$name").readText()
    /**
     * Returns the paths of /track requests after the first from, so each test counts only its own.
     */
    private fun tracks(from: Int) = server.requestsTo("/track").drop(from).map { it.path }

    /**
     * Searches depth-first with the root included, and returns the first view that passes test, or
     * null.
     */
    private fun find(v: View, test: (View) -> Boolean): View? = when {
        test(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), test) }
        else -> null
    }

    /** Surface for the player's TextureView, then [ms] of clock in small steps. */
    private fun play(root: View, ms: Long) {
        (find(root) { it is TextureView } as TextureView?)?.let {
            // Robolectric never creates the surface, so the listener is called by hand with a
            // SurfaceTexture(0) and the view's size.
            it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height)
        }
        advance(ms)
    }

    /**
     * Steps the main looper in 100 ms slices, so 3,000 ms is 30 steps and any remainder below 100
     * is dropped. The 2 ms sleep gives other threads a moment between steps.
     */
    private fun advance(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(2)
    }

    /**
     * Records each listener callback by name and makes the banner the host's 300×250 content view.
     */
    private fun banner(events: MutableList<String>) = MNetBannerView(host).apply {
        setListener(object : MNetBannerView.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdFailed(error: MNetAdError) { events += "failed ${error.code}" }
        })
        host.setContentView(this, ViewGroup.LayoutParams(300, 250))
    }

    @Test
    fun bannerPlaysAWrappedVastAdToTheEndWithItsTrackers() {
        // Requests already at /track belong to earlier tests, and tracks(from) skips them.
        val from = server.requestsTo("/track").size
        val events = mutableListOf<String>()
        val banner = banner(events)
        banner.loadAd(tag("wrapper.xml"), 300 to 250)
        TestHost.awaitMain { "displayed" in events }
        play(banner, 3_000)
        // Three seconds in, the unmute is tracked at a 00:00:03 playhead. The click-through
        // follows, and 8 more seconds take the 10 s medium past its end.
        find(banner) { it.contentDescription == "Unmute" }!!.performClick()
        find(banner) { it is TextView && it.text == "Learn More" }!!.performClick()
        advance(8_000)
        // Waits for the wrapper's complete tracker before reading the list.
        TestHost.awaitMain { tracks(from).any { it.startsWith("/track/complete?ad=wrapper") } }
        val got = tracks(from)
        // Turns inline tracker paths into event names, so /track/midpoint?ad=inline becomes
        // midpoint.
        val inline = got.filter { "ad=inline" in it }.map { it.substringAfter("/track/").substringBefore('?') }
        assertEquals(listOf("loaded", "displayed", "clicked"), events)
        assertEquals(listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"),
            inline.filter { it in setOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete") })
        // Both ends of the chain are tracked, macros filled.
        assertTrue(got.any { it.matches(Regex("/track/impression\\?ad=wrapper&cb=\\d{8}")) })
        assertTrue("/track/complete?ad=inline&pos=00%3A00%3A10.000" in got)
        assertTrue(got.any { it.startsWith("/track/unmute?ad=inline&pos=00%3A00%3A03") })
        assertTrue(got.any { it.startsWith("/track/click?ad=wrapper") })
        // Exactly one media file is cached for this ad.
        assertEquals(1, host.cacheDir.resolve("vast_media").list()!!.size)
        banner.destroy()
    }

    @Test
    fun hlsStreamPlaysThroughTheMedia3PlayerToTheEnd() {
        val from = server.requestsTo("/track").size
        val events = mutableListOf<String>()
        val banner = banner(events)
        // Turns the inline MP4 into an HLS tag by changing the MIME type and pointing the URL at
        // stream.m3u8.
        banner.loadAd(tag("inline.xml").replace("type=\"video/mp4\"", "type=\"application/x-mpegurl\"")
            .replace("video.mp4", "stream.m3u8"), 300 to 250)
        TestHost.awaitMain { "displayed" in events }
        // 11 s covers the whole 10 s medium.
        play(banner, 11_000)
        assertTrue(TestHost.awaitMain { "/track/complete?ad=inline&pos=00%3A00%3A10.000" in tracks(from) })
        assertTrue(server.requests().none { it.path.startsWith("/media/stream.m3u8") })
        banner.destroy()
    }

    @Test
    fun failedLoadsFireTheVastErrorUrlWithItsCode() {
        // Loads adm and waits for both a listener call and a tracker. It expects exactly one of
        // each and returns that tracker's path.
        fun fail(adm: String, expected: String): String {
            val from = server.requestsTo("/track").size
            val events = mutableListOf<String>()
            banner(events).loadAd(adm, 300 to 250)
            TestHost.awaitMain { events.isNotEmpty() && tracks(from).isNotEmpty() }
            assertEquals(listOf(expected), events)
            return tracks(from).single()
        }
        // broken.xml must end in VAST_NO_MEDIA_FILE, with code 403 on its own error URL.
        assertEquals("/track/error?ad=broken&code=403", fail(tag("broken.xml"), "failed VAST_NO_MEDIA_FILE"))
        // Pointing the wrapper at a missing inline tag gives code 301 on the wrapper's error URL.
        assertEquals("/track/error?ad=wrapper&code=301",
            fail(tag("wrapper.xml").replace("/vast/inline.xml", "/vast/missing.xml"), "failed VAST_PARSE_ERROR"))
        // Cut at 1,200 characters, the inline XML gives code 100 on the inline ad's error URL.
        assertEquals("/track/error?ad=inline&code=100", fail(tag("inline.xml").take(1200), "failed VAST_PARSE_ERROR"))
    }

    @Test
    fun openMeasurementSessionsRunForVastAndHtmlAds() {
        assertTrue(OmidScriptLoader.loaded && Omid.isActive())
        // Sessions from earlier tests are skipped by index.
        val from = AdSession.sessions().size
        val events = mutableListOf<String>()
        val vast = banner(events)
        vast.loadAd(tag("inline.xml"), 300 to 250)
        TestHost.awaitMain { "displayed" in events }
        play(vast, 3_000)
        vast.destroy()

        val html = MNetBannerView(host)
        // The app's own obstruction must appear in the HTML session with purpose OTHER.
        html.addFriendlyObstruction(View(host), MNetFriendlyObstructionPurpose.OTHER, "app overlay")
        host.setContentView(html, ViewGroup.LayoutParams(320, 50))
        html.loadAd("<html><body>ad</body></html>", 320 to 50)
        // Waits until the banner has created its WebView and given it a client.
        TestHost.awaitMain { (find(html) { it is WebView } as WebView?)?.let { shadowOf(it).webViewClient } != null }
        // The WebView engine's part: the page has finished loading.
        (find(html) { it is WebView } as WebView).let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        advance(2_000)
        html.destroy()
        // The condition never holds, so this only runs the main loop for the 1,000 ms timeout,
        // leaving time for both sessions to finish.
        TestHost.awaitMain(1_000) { false }

        // Takes the first two new sessions in creation order: the VAST one, then the HTML one.
        val (v, h) = AdSession.sessions().drop(from).map { it.events.toList() }
        assertTrue(v[0].startsWith("createAdSession(VIDEO"))
        // start(10.0, 0.0) carries the 10 s duration, and the player's controls are registered as
        // a VIDEO_CONTROLS obstruction.
        assertTrue(v.toString(), v.containsAll(listOf("start", "addFriendlyObstruction(VIDEO_CONTROLS, vast controls)", "impressionOccurred", "start(10.0, 0.0)", "firstQuartile")))
        // Each session's last event is finish, sent after destroy.
        assertEquals("finish", v.last())
        assertTrue(h[0].startsWith("createAdSession(HTML_DISPLAY"))
        assertTrue(h.toString(), h.containsAll(listOf("start", "addFriendlyObstruction(OTHER, app overlay)", "loaded", "impressionOccurred")))
        assertEquals("finish", h.last())
    }

    @Test
    fun halfAndHalfTakesTheAdViewForTheLandingAndGivesItBack() {
        // Turns half-and-half on for this test only, since setUp clears it again.
        MNetSDK.setControlsOverride(mapOf("hnh_enabled" to true))
        val from = AdSession.sessions().size
        val events = mutableListOf<String>()
        val interstitial = MNetInterstitial(host)
        interstitial.listener = object : MNetInterstitial.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdClicked() { events += "clicked" }
        }
        interstitial.load(tag("inline.xml"), 320 to 480)
        TestHost.awaitMain { "loaded" in events }
        interstitial.show()
        // show() only records the intent, so the test builds the interstitial activity from it.
        val screen = Robolectric.buildActivity(MNetInterstitialActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().windowFocusChanged(true).get()
        play(screen.window.decorView, 2_000)
        // Keeps the ad view instance so the test can follow it into the landing screen and back.
        val adView = find(screen.window.decorView) { it is VastContainerView }!!
        find(adView) { it is TextView && it.text == "Learn More" }!!.performClick()

        val landing = shadowOf(host).nextStartedActivity
        assertEquals(HalfAndHalfActivity::class.java.name, landing.component!!.className)
        val hnh = Robolectric.buildActivity(HalfAndHalfActivity::class.java, landing).setup()
        // The same view instance now sits in the half-and-half screen.
        assertTrue(find(hnh.get().window.decorView) { it === adView } != null)
        // Its panel loads the click-through URL from inline.xml.
        assertEquals("$base/media/landing.html", shadowOf(hnh.get().adPanel!!.webView).lastLoadedUrl)
        // Closing the landing screen puts the view back in the interstitial.
        hnh.pause().stop().destroy()
        assertTrue(find(screen.window.decorView) { it === adView } != null)
        assertEquals(listOf("loaded", "clicked"), events)
        val om = AdSession.sessions().drop(from).single().events
        // OMID sees EXPANDED while the view is away and NORMAL once it is back.
        assertTrue(om.containsAll(listOf("playerStateChange(EXPANDED)", "playerStateChange(NORMAL)")))
        interstitial.destroy()
    }

    @Test
    fun fullScreenSkipShowsTheEndCardAndCompletionOffersReplay() {
        // Loads and shows a fresh interstitial, then returns its ad view.
        fun show(): View {
            val interstitial = MNetInterstitial(host)
            var loaded = false
            interstitial.listener = object : MNetInterstitial.Listener { override fun onAdLoaded() { loaded = true } }
            // The tag as many ad servers send it: no whitespace between its elements.
            interstitial.load(tag("inline.xml").replace(Regex(">\\s+<"), "><"), 320 to 480)
            TestHost.awaitMain { loaded }
            interstitial.show()
            val screen = Robolectric.buildActivity(MNetInterstitialActivity::class.java, shadowOf(host).nextStartedActivity)
                .setup().windowFocusChanged(true).get()
            return find(screen.window.decorView) { it is VastContainerView }!!
        }
        // With a companion: skip when offered, and the companion takes the video's place.
        val from = server.requestsTo("/track").size
        val withCompanion = show()
        // Plays half a second, then waits for the start tracker.
        play(withCompanion, 500)
        assertTrue(TestHost.awaitMain { tracks(from).any { it.startsWith("/track/start?ad=inline") } })
        // The first play is no resume.
        assertTrue(tracks(from).none { it.startsWith("/track/resume") })
        // Advances 100 ms per check until Skip is shown; inline.xml's skip offset is 5,000 ms.
        TestHost.awaitMain { advance(100); find(withCompanion) { it is TextView && it.text == "Skip" && it.isShown } != null }
        find(withCompanion) { it is TextView && it.text == "Skip" }!!.performClick()
        advance(500)
        // The TextureView is gone, and a CompanionView takes its place.
        assertTrue(find(withCompanion) { it is CompanionView } != null && find(withCompanion) { it is TextureView } == null)
        assertTrue(TestHost.awaitMain { tracks(from).any { it.startsWith("/track/companionView") } })
        // Skip is tracked with a playhead below ten seconds.
        assertTrue(tracks(from).any { it.startsWith("/track/skip?ad=inline&pos=00%3A00%3A0") })

        // Without one: at the end a replay button, which plays the video again.
        MNetSDK.setControlsOverride(mapOf("companion_enabled" to false))
        // Companions are now off, so the same tag ends without one.
        val alone = show()
        // 11 s runs past the end of the 10 s medium.
        play(alone, 11_000)
        // The replay button is an ImageView placed directly inside the ad view.
        val replay = find(alone) { it.parent === alone && it is android.widget.ImageView }!!
        val resumes = tracks(from).count { it.startsWith("/track/resume") }
        replay.performClick()
        advance(1_000)
        // The click removes the button.
        assertTrue(replay.parent == null)
        // Unlike the first play, the replay is tracked as a resume.
        assertTrue(TestHost.awaitMain { tracks(from).count { it.startsWith("/track/resume") } > resumes })
    }
}
