/*
 * The host's part for job 13 (tracking and event logging): shows an HTML banner with a burl, an
 * impression pixel and view logging URLs in an activity, lets it be seen, destroys it, and prints
 * the event-log and beacon requests the ad-server stand-in received. Then, with the stand-in
 * answering 500, a second banner's beacons fail and the SDK keeps them in its pending stores; the
 * next start of the app (TrackingRestart, a new process given the stores) sends them at initialize,
 * and the stand-in's record of them is printed.
 */
package example

import adserver.AdServerStandIn
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import java.io.File
import java.time.Duration
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.standalone.MNetBannerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TrackingExample {
    private const val HTML = "<html><body style=\"margin:0\"><div style=\"width:300px;height:250px\">ad</div></body></html>"

    fun run(context: Context, server: AdServerStandIn, base: String) {
        // The window has focus, as a shown activity's window has on a device.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true).get()
        val root = FrameLayout(activity)
        activity.setContentView(root)

        val seen = server.requests().size
        val banner = showBanner(activity, root, base, "burl", click = true)
        banner.destroy()
        awaitMain(3_000) { server.requestsTo("/log").any { "render_unrender" in it.path } }
        server.requests().drop(seen).filter { it.path.startsWith("/log") || it.path.startsWith("/track") }
            .forEach { println("tracking: stand-in received ${it.method} ${describe(it.path)}") }

        // The stand-in fails: beacons are kept for the retry at the next initialize.
        server.setStatus(500)
        val impressions = File(context.filesDir, "mnet_pending_impressions.jsonl")
        val events = File(context.cacheDir, "pending_log_events.jsonl")
        val failing = showBanner(activity, root, base, "burl-retry", click = false)
        awaitMain(5_000) { impressions.exists() && events.exists() && events.readText().contains("/track/view-logging") }
        failing.destroy()
        awaitMain(1_000) { false } // the unrender event fails as well
        server.setStatus(0)
        println("tracking: stand-in answered 500; kept in filesDir/${impressions.name}: ${read(impressions)}")
        println("tracking: kept in cacheDir/${events.name}: ${read(events)}")

        // The next start of the app (a new process, its storage kept) retries them at initialize.
        val seenBefore = server.requests().size
        val storage = kotlin.io.path.createTempDirectory("example-storage").toFile()
        impressions.copyTo(File(storage, "files/${impressions.name}"))
        if (events.exists()) events.copyTo(File(storage, "cache/${events.name}"))
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val child = ProcessBuilder(java, "-cp", cp, "-Drobolectric.usePreinstrumentedJars=false",
            "-Dexample.base=$base", "-Dexample.storage=$storage", "org.junit.runner.JUnitCore", TrackingRestart::class.java.name)
            .redirectErrorStream(true).start()
        val childOut = child.inputStream.bufferedReader().readLines()
        println("tracking: app restarted (exit ${child.waitFor()}): " + childOut.filter { "restart:" in it }.joinToString { it.substringAfter("restart: ") })
        server.requests().drop(seenBefore).filter { it.path.startsWith("/track") || "evtid=render_" in it.path }
            .forEach { println("tracking: at the retry the stand-in received ${it.method} ${describe(it.path)}") }
        storage.deleteRecursively()
    }

    private fun showBanner(activity: ComponentActivity, root: FrameLayout, base: String, burl: String, click: Boolean): MNetBannerView {
        val banner = MNetBannerView(activity)
        banner.setListener(object : MNetBannerView.Listener {
            override fun onAdLoaded() = println("tracking: banner onAdLoaded")
            override fun onAdFailed(error: MNetAdError) = println("tracking: banner onAdFailed ${error.message}")
            override fun onAdDisplayed() = println("tracking: banner onAdDisplayed")
        })
        root.removeAllViews()
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        banner.loadAd(
            RenderRequest(
                adm = HTML,
                size = 300 to 250,
                crid = "crid-tracking",
                burl = "$base/track/$burl",
                impPixelUrl = "$base/track/imp-pixel",
                viewLoggingUrls = listOf("$base/track/view-logging"),
                clickLoggingUrls = listOf("$base/track/click-logging"),
            )
        )
        // Robolectric's WebView runs no page: the example plays the engine's part, reporting the
        // page finished and, for the first banner, a tap on the ad's link, to the SDK's client.
        val webView = webViewIn(banner)!!
        awaitMain { shadowOf(webView).webViewClient != null } // the SDK starts the load on the main looper
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, webView.url)
        if (click) client.shouldOverrideUrlLoading(webView, Tap(Uri.parse("$base/media/landing.html")))
        // The ad stays on screen: the main looper's clock moves on in 200 ms steps.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        return banner
    }

    private fun webViewIn(group: ViewGroup): WebView? {
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is WebView -> return child
                is ViewGroup -> webViewIn(child)?.let { return it }
            }
        }
        return null
    }

    /** A main-frame navigation started by a user gesture, as the WebView reports a tap on a link. */
    private class Tap(private val uri: Uri) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** An event-log request by its evtid (and evttyp), a beacon by its path. */
    private fun describe(path: String): String {
        if (!path.startsWith("/log")) return path
        val q = Uri.parse("http://stand-in$path")
        return "/log evtid=${q.getQueryParameter("evtid")}" + (q.getQueryParameter("evttyp")?.let { " evttyp=$it" } ?: "") +
            " crid=${q.getQueryParameter("crid")} lper=${q.getQueryParameter("lper")}"
    }

    /** The stored entries, each as attempts and the URL without its query. */
    private fun read(file: File): String = if (!file.exists()) "(none)" else
        file.readLines().map { it.split("|", limit = 3) }.joinToString { (_, attempts, url) -> "[attempts=$attempts ${describe("/" + url.substringAfter("://").substringAfter('/'))}]" }
}
