/* Jobs 4 and 5: MNetInterstitial and MNetRewardedAd shown in MNetInterstitialActivity, and its timer and phase rules. */
package net.almenex.renderer.standalone

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.net.URL
import java.time.Duration
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.TestHost
import net.almenex.renderer.adapter.DefaultEndCardSpec
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.internal.PhaseType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    private val html = "<html><body><a href=\"https://example.com\">ad</a></body></html>"
    /**
     * A getter, so each use fetches the main looper's shadow anew.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()

    /**
     * JUnit builds a new instance for each test, so the server URL lives in the companion; it is
     * set only when init itself runs TestHost.startAndInit.
     */
    companion object { var base = "" }

    @Before
    fun init() {
        if (!MNetSDK.isReady) TestHost.startAndInit().let { (server, outcome) -> assertEquals("ready", outcome); base = server.baseUrl() }
        // Clears any control overrides a previous test set, such as the end-card ones below.
        MNetSDK.setControlsOverride(emptyMap())
    }

    private fun host() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun interstitial() = MNetInterstitial(host()).apply {
        listener = object : MNetInterstitial.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdDismissed() { events += "dismissed" }
            override fun onAdFailed(error: MNetAdError) { events += "failed ${error.code}" }
        }
    }

    /** Creates the activity show() started, and reports its pages finished as the WebView engine would. */
    private fun started(): ActivityController<MNetInterstitialActivity> {
        // Builds the activity from the intent show() passed to startActivity, which Robolectric
        // records but does not launch.
        val controller = Robolectric.buildActivity(MNetInterstitialActivity::class.java, shadowOf(TestHost.app).nextStartedActivity).setup()
        // Runs work the activity posted during setup before its WebViews are collected.
        looper.idle()
        webViews(controller.get().window.decorView).forEach { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        looper.idle()
        return controller
    }

    /**
     * Pre-order search: the view itself is tested before its children, and the first match wins.
     */
    private fun findView(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), test) }
        else -> null
    }

    /**
     * Collects every WebView under view, in child order.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Goes through the dispatcher as a system back would, then idles so its effect is visible.
     */
    private fun back(activity: MNetInterstitialActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        looper.idle()
    }

    @Test
    fun interstitialShowsAndClosesAfterSkipTimers() {
        val ad = interstitial()
        ad.load(html, 320 to 480)
        ad.show()
        val controller = started()
        val activity = controller.get()
        // 7 s outlasts the 3 s skip offset plus the 3 s skip timer, so the close button is live.
        looper.idleFor(Duration.ofSeconds(7))
        activity.closeButton!!.performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("loaded", "displayed", "dismissed"), events)
    }

    @Test
    fun rewardedEarnsRewardOnce() {
        val ad = MNetRewardedAd(host())
        ad.listener = object : MNetRewardedAd.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onUserEarnedReward() { events += "reward" }
            override fun onAdDismissed() { events += "dismissed" }
        }
        ad.load(html, 320 to 480)
        ad.show()
        val controller = started()
        looper.idleFor(Duration.ofSeconds(7))
        // One close tap after the timers; the expected list holds exactly one reward, before
        // dismissed.
        controller.get().closeButton!!.performClick()
        controller.pause().stop().destroy()
        assertEquals(listOf("loaded", "displayed", "reward", "dismissed"), events)
    }

    /** Skip offset 3 s (nothing shown), skip timer 3 s (countdown label), then the close button; taps and back wait. */
    @Test
    fun closeTapAndBackWaitForSkipTimers() {
        val ad = interstitial()
        ad.load(html, 320 to 480)
        ad.show()
        val activity = started().get()
        val close = activity.closeButton!!
        // INVISIBLE, not GONE: the button keeps its place in the layout during the offset.
        assertEquals(View.INVISIBLE, close.visibility)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(activity.label)
        // Neither the tap nor back finishes the activity while the timers run.
        close.performClick()
        back(activity)
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofSeconds(3))
        // At 4 s the skip timer, started at 3 s, has 2 of its 3 s left.
        assertEquals("2", activity.label!!.text.toString())
        assertEquals(View.INVISIBLE, close.visibility)
        back(activity)
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(activity.label)
        // At 7 s both timers are over: the label is removed, the button is shown, and back now
        // finishes.
        assertEquals(View.VISIBLE, close.visibility)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    /** A close tap swaps to the end card (macros filled), whose close delay runs before close or back finishes. */
    @Test
    fun closeTapSwapsToEndCardThenFinishes() {
        // End card enabled, shown with no delay, and its close held for 2000 ms.
        MNetSDK.setControlsOverride(
            mapOf("end_card_display_enabled" to true, "end_card_display_delay_timer_ms" to 0L, "end_card_close_delay_timer_ms" to 2000L)
        )
        val ad = interstitial()
        // No ctaText is passed, so {cta_text} becomes Learn More in the expected page.
        val endCard = DefaultEndCardSpec(adm = "<h1>{title}</h1><a href=\"{cta_url}\">{cta_text}</a>", title = "Sale", ctaUrl = "https://example.com/cta")
        ad.load(RenderRequest(adm = html, size = 320 to 480, defaultEndCard = endCard))
        ad.show()
        val activity = started().get()
        looper.idleFor(Duration.ofSeconds(7))
        activity.closeButton!!.performClick()
        // Lets work queued by the tap run before the phase is read.
        looper.idle()
        assertFalse(activity.isFinishing)
        assertEquals(PhaseType.ENDCARD, activity.phaseModel.phase)
        // The end card's 2000 ms close delay hides the button again.
        assertEquals(View.INVISIBLE, activity.closeButton!!.visibility)
        // single() also checks that the end card holds exactly one WebView; its data is the
        // end-card adm with the macros filled.
        val page = shadowOf(webViews(activity.endCardView!!.endCard!!).single()).lastLoadDataWithBaseURL.data
        assertEquals("<h1>Sale</h1><a href=\"https://example.com/cta\">Learn More</a>", page)
        back(activity)
        assertFalse(activity.isFinishing)
        // 2300 ms passes the 2000 ms close delay with margin.
        looper.idleFor(Duration.ofMillis(2300))
        assertEquals(View.VISIBLE, activity.closeButton!!.visibility)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    /** Rewarded VAST: one reward for unlock and video end; the video's end enters the companion phase, whose timer finishes. */
    @Test
    fun rewardedVideoRewardsOnceAndEndsInCompanionPhase() {
        // Each media file reports a 10 000 ms duration and no preparation delay, so the video ends
        // after 10 s of play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val ad = MNetRewardedAd(host())
        ad.listener = object : MNetRewardedAd.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onUserEarnedReward() { events += "reward" }
            override fun onAdDismissed() { events += "dismissed" }
        }
        // The VAST XML comes from the test server; loaded may arrive later, so the test waits for
        // it.
        ad.load(URL("$base/vast/inline.xml").readText(), 320 to 480)
        assertTrue(TestHost.awaitMain { "loaded" in events })
        ad.show()
        val controller = Robolectric.buildActivity(MNetInterstitialActivity::class.java, shadowOf(TestHost.app).nextStartedActivity).setup()
        val activity = controller.get()
        // The condition is always false, so this waits a full second while background work runs.
        TestHost.awaitMain(1_000) { false }
        // The compositor's part: the video surface becomes available.
        val video = findView(activity.window.decorView) { it is TextureView } as TextureView
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 480)
        // 105 steps of 100 ms pass the 10 s video end.
        play(10_500)
        assertEquals(PhaseType.COMPANION, activity.phaseModel.phase)
        assertEquals(View.VISIBLE, activity.closeButton!!.visibility)
        assertFalse(activity.isFinishing)
        // No tap: the companion phase's timer finishes the activity within these 5 s.
        play(5_000)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // This listener records no displayed event, so none is expected.
        assertEquals(listOf("loaded", "reward", "dismissed"), events)
    }

    /** Advances the clock in steps while the player's and the downloader's threads run. */
    private fun play(ms: Long) {
        // Takes ms / 100 steps; for example, 10 500 ms gives 105. Each sleep gives real time to
        // threads the looper clock does not drive.
        repeat((ms / 100).toInt()) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
    }
}
