/* The host's part for jobs 6 and 7 (as a mediation adapter calls them): the adapter API
 * (MNetRenderer render/release, the bid parsers) and a pod of interstitials. */
package example

import adserver.AdServerStandIn
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import java.time.Duration
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.adapter.ConsentSnapshot
import net.almenex.renderer.adapter.EventTrackerParser
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.PodResponseParser
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.adapter.ServerLoggingParser
import net.almenex.renderer.standalone.PodInterstitialActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AdapterExample {
    fun run(context: Context, server: AdServerStandIn, base: String) {
        // --- adapter API: a bid as the adapter receives it ---
        val bidJson = """{"id":"b1","crid":"cr-1","price":1.25,"w":320,"h":50,
            "adm":"<html><body><a href='https://example.com'>ad</a></body></html>",
            "ext":{"logging":{"view":["$base/track/view"],"click":["$base/track/click",""]},
                   "prebid":{"events":{"imp":"$base/track/imp"}},
                   "eventtrackers":[{"event":1,"url":"$base/track/et-imp"},{"event":4,"url":"$base/track/et-view"}]}}"""
        val bid = JSONObject(bidJson)
        val logging = ServerLoggingParser.parse(bidJson)
        println("ServerLoggingParser.parse -> view=${logging.viewUrls} click=${logging.clickUrls} imp=${logging.impPixelUrl}")
        println("EventTrackerParser.urlsFor(ext, 1) -> ${EventTrackerParser.urlsFor(bid.optJSONObject("ext"), EventTrackerParser.EVENT_IMPRESSION)}")
        println("EventTrackerParser.urlsFor(ext, 4) -> ${EventTrackerParser.urlsFor(bid.optJSONObject("ext"), EventTrackerParser.EVENT_VIEWABLE)}")
        println("ConsentSnapshot.read -> ${ConsentSnapshot.read(context)}")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bannerEvents = mutableListOf<String>()
        val view = MNetRenderer.renderBanner(
            host,
            RenderRequest(
                adm = bid.getString("adm"), size = 320 to 50, crid = bid.getString("crid"), bdp = bid.getDouble("price"),
                bidderId = "example-bidder", key = "banner-1",
                viewLoggingUrls = logging.viewUrls, clickLoggingUrls = logging.clickUrls, impPixelUrl = logging.impPixelUrl,
            ),
            recorder("banner", bannerEvents),
        )
        finishPages(view)
        println("MNetRenderer.renderBanner -> ${view.javaClass.simpleName}; events=$bannerEvents")
        val interEvents = mutableListOf<String>()
        val inter = MNetRenderer.renderInterstitial(host, RenderRequest(adm = bid.getString("adm"), size = 320 to 480, crid = "cr-i", key = "inter-1"),
            recorder("interstitial", interEvents))
        println("MNetRenderer.renderInterstitial -> key=${inter.key} isVideo=${inter.isVideo} view=${inter.view.javaClass.simpleName}; events=$interEvents")
        val logsBefore = server.requestsTo("/log").size
        MNetRenderer.releaseAd("banner-1")
        MNetRenderer.releaseInterstitial("inter-1")
        MNetRenderer.reportAdLoadFailure("cr-2", 0.5, 300, 250, "example-bidder", "no fill")
        fun released() = server.requestsTo("/log").drop(logsBefore).map { evt(it.path) }
            .filter { it.startsWith("render_unrender") || it.startsWith("render_error") }
        awaitMain(3_000) { released().size >= 3 }
        println("event log after releaseAd, releaseInterstitial and reportAdLoadFailure: ${released()}")

        // --- pods ---
        fun podBid(seq: Int, endCard: Boolean): PodResponseParser.PodBid {
            val ext = JSONObject().put("pod_seq", seq)
                .put("logging", JSONObject().put("view", org.json.JSONArray().put("$base/track/pod-view-$seq")))
            if (endCard) ext.put("defaultendcard", JSONObject().put("adm", "<div>end card $seq</div>").put("cta_url", "https://example.com"))
            val json = JSONObject().put("id", "p$seq").put("ext", ext).toString()
            return PodResponseParser.PodBid("<html><body>pod slot $seq</body></html>", 320, 480, json, "example-bidder", crid = "pod-$seq", bdp = 1.0)
        }
        println("PodResponseParser.parse(one bid) -> ${PodResponseParser.parse(listOf(podBid(1, false)))}")
        val slots = PodResponseParser.parse(listOf(podBid(3, false), podBid(1, true), podBid(2, false)))!!
        println("PodResponseParser.parse(three bids) -> seqs=${slots.map { it.seq }} endCards=${slots.map { it.endCardAdm != null }}")

        var seen = server.requestsTo("/log").size
        val preloader = MNetRenderer.createPodPreloader(slots, isRewarded = true, configId = null)
        var preload: String? = null
        preloader.preload(host, { prepared ->
            preload = "ready (${prepared.count { it.handle != null }} of ${prepared.size} slots prepared)"
            prepared.forEach { slot -> slot.handle?.let { finishPages(it.view) } }
        }, { preload = "failed" })
        awaitMain { preload != null }
        println("PodPreloader.preload -> $preload")

        val podEvents = mutableListOf<String>()
        MNetRenderer.showPodInterstitial(
            host, slots, preloader, isRewarded = true, configId = null,
            onShown = { podEvents += "onShown" }, onDismissed = { podEvents += "onDismissed" },
            onUserEarnedReward = { podEvents += "onUserEarnedReward" },
        )
        val started = shadowOf(host).nextStartedActivity
        println("MNetRenderer.showPodInterstitial started ${started?.component?.shortClassName}")
        // the system gives the shown activity the window focus (Robolectric's setup() does not)
        val controller = Robolectric.buildActivity(PodInterstitialActivity::class.java, started).setup().windowFocusChanged(true)
        val pod = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        fun step(label: String) {
            finishPages(pod.window.decorView)
            val logged = server.requestsTo("/log").drop(seen).map { evt(it.path) }
            seen += logged.size
            println("  $label: bars=${bars(pod)} showing=${shown(pod)} callbacks=$podEvents event log=$logged")
        }
        step("on screen")
        repeat(10) { looper.idleFor(Duration.ofSeconds(3)); step("+${(it + 1) * 3}s") }
        val close = all(pod.window.decorView).lastOrNull { it is ImageView && it.isClickable }
        println("  close button shown=${close?.isShown}; tapping it")
        close?.performClick()
        looper.idle()
        if (pod.isFinishing) controller.pause().stop().destroy()
        step("closed (finishing=${pod.isFinishing})")
        preloader.destroy()
        println("pod callbacks: $podEvents; view beacons: ${server.requests().map { it.path }.filter { it.startsWith("/track/pod-view") }}")
    }

    /** "evtid crid" of an event-log request. */
    private fun evt(path: String): String {
        val q = path.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        return listOfNotNull(q["evtid"], q["crid"], q["evttyp"]).joinToString(" ")
    }

    private fun recorder(name: String, into: MutableList<String>) = object : MNetAdCallbacks {
        override fun onAdLoaded() { into += "loaded" }
        override fun onAdFailed(error: MNetAdError) { into += "failed(${error.message})" }
        override fun onAdImpression() { into += "impression" }
        override fun onAdViewable() { into += "viewable" }
        override fun onAdRendered(duration: Long) { into += "rendered" }
        override fun onAdDisplayed() { into += "displayed" }
    }

    private val finished = mutableSetOf<WebView>()

    /** Plays the WebView engine's part (Robolectric loads no page): reports each new page finished. */
    private fun finishPages(root: View) {
        awaitMain(300) { false }
        all(root).filterIsInstance<WebView>().filter { finished.add(it) }.forEach { web ->
            shadowOf(web).webViewClient?.onPageFinished(web, "about:blank")
        }
        awaitMain(300) { false }
    }

    private fun bars(a: Activity): List<Int> = all(a.window.decorView).filterIsInstance<ProgressBar>().map { it.progress }
    private fun shown(a: Activity): String = all(a.window.decorView).filter { it.javaClass.simpleName.contains("WebView") }
        .joinToString { if (it.javaClass.simpleName.startsWith("NonScrolling")) "end card" else "slot creative" }
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
