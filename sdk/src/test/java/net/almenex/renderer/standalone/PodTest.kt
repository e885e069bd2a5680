/* A pod of interstitials through MNetRenderer, as an adapter runs it: parse, preload, show to the end. */
package net.almenex.renderer.standalone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import java.time.Duration
import net.almenex.renderer.TestHost
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.adapter.PodResponseParser.PodBid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PodTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * The ext JSON carries pod_seq and, when endCard is set, a default end card with adm
     * <p>card</p>; bid(1, a, true) gives
     * {"ext":{"pod_seq":1,"defaultendcard":{"adm":"<p>card</p>"}}} and crid c1.
     */
    private fun bid(seq: Int, adm: String, endCard: Boolean = false) = PodBid(adm, 320, 480,
        """{"ext":{"pod_seq":$seq${if (endCard) ""","defaultendcard":{"adm":"<p>card</p>"}""" else ""}}}""", crid = "c$seq")

    /**
     * Pre-order list of the view and every descendant, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Plays the WebView engine's part: every page under [root] reports finished. */
    private fun finishPages(root: View) = views(root).filterIsInstance<WebView>()
        .forEach { shadowOf(it).webViewClient?.onPageFinished(it, "about:blank") }

    @Test
    fun podPlaysEverySlotInTurnAndReportsShownRewardAndDismissal() {
        assertEquals("ready", TestHost.startAndInit().second)
        // Bids arrive as pod_seq 2 then 1, yet playback below runs slot 1 first, so the order
        // comes from pod_seq.
        val slots = PodResponseParser.parse(listOf(bid(2, "<p>two</p>"), bid(1, "<p>one</p>", endCard = true)))!!
        val preloader = MNetRenderer.createPodPreloader(slots, isRewarded = true, configId = null)
        var ready = false
        // ready is read right after preload returns, so readiness is reported before that return,
        // with every slot holding a handle.
        preloader.preload(host, { ready = it.all { slot -> slot.handle != null } }, {})
        assertTrue(ready)
        looper.idle()
        preloader.prepared.forEach { finishPages(it.handle!!.view) }
        val calls = mutableListOf<String>()
        MNetRenderer.showPodInterstitial(host, slots, preloader, true, null,
            { calls += "shown" }, { calls += "dismissed" }, { calls += "reward" })
        val controller = Robolectric.buildActivity(PodInterstitialActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val pod = controller.get()
        fun bars() = views(pod.window.decorView).filterIsInstance<ProgressBar>().map { it.progress }
        assertEquals(listOf("shown"), calls)
        assertEquals(4, bars().size)
        // rewarded pod: 8 s per slot, then slot 1's 3 s end card, then slot 2
        fun after(ms: Long): List<Int> { looper.idleFor(Duration.ofMillis(ms)); return bars() }
        // At 8.5 s slot 1 is done; its end card's bar is not checked yet.
        assertEquals(listOf(100, 0, 0), after(8_500).let { listOf(it[0], it[2], it[3]) })
        // At 11.5 s the 3 s end card is done too, and slot 2, begun at 11 s, is 0.5 s into its 8
        // s, hence a partial bar.
        assertEquals(listOf(100, 100, 0), after(3_000).let { listOf(it[0], it[1], it[3]) })
        assertTrue(bars()[2] in 1..99)
        // At 19.5 s slot 2's 8 s are over, while the fourth bar stays 0.
        assertEquals(listOf(100, 100, 100, 0), after(8_000))
        // By the end of playback the reward has come; dismissed waits for the close tap.
        assertEquals(listOf("shown", "reward"), calls)
        // The close button is taken as the last ImageView in pre-order.
        val close = views(pod.window.decorView).last { it is ImageView }
        assertTrue(close.isShown)
        close.performClick()
        looper.idle()
        assertTrue(pod.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("shown", "reward", "dismissed"), calls)
    }

    @Test
    fun firstSlotDecidesAndDestroySilencesLateCompletions() {
        assertEquals("ready", TestHost.startAndInit().second)
        // A VAST with no ad; per the first assertion, a slot holding it fails to preload.
        val failing = "<VAST version=\"4.0\"></VAST>"
        /** The outcome once the slots have answered, and after the first slot's 8 s timeout. */
        fun preload(slots: List<PodResponseParser.PodSlot>, destroy: Boolean = false): List<String?> {
            val outcomes = mutableListOf<String>()
            val preloader = MNetRenderer.createPodPreloader(slots, false, null)
            preloader.preload(host, { outcomes += "ready" }, { outcomes += "failed" })
            if (destroy) preloader.destroy()
            // Waits up to 5 s for a first outcome; answered is null if none came.
            TestHost.awaitMain(5_000) { outcomes.isNotEmpty() }
            val answered = outcomes.joinToString().ifEmpty { null }
            // 9 s passes the 8 s timeout, so a late callback would show in the second entry.
            looper.idleFor(Duration.ofSeconds(9))
            return listOf(answered, outcomes.joinToString().ifEmpty { null })
        }
        val parse = { a: String, b: String -> PodResponseParser.parse(listOf(bid(1, a), bid(2, b)))!! }
        // A failing first slot fails the pod even though slot 2 is valid, and nothing more is
        // reported after the timeout.
        assertEquals(listOf("failed", "failed"), preload(parse(failing, "<p>two</p>")))
        // A failing second slot still leaves the pod ready.
        assertEquals(listOf("ready", "ready"), preload(parse("<p>one</p>", failing)))
        // Destroyed straight after preload: no callback, even after the timeout.
        assertEquals(listOf(null, null), preload(parse(failing, "<p>two</p>"), destroy = true))
    }
}
