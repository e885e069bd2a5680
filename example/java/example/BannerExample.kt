/*
 * The host's part for jobs 3 (HTML and MRAID banners), 10 (MRAID commands) and 8 (clicks and the
 * in-app browser): an Activity holds an MNetBannerView; the example loads markup into it and
 * prints what the listener, the bridge and the router gave back. Robolectric's WebView runs no
 * JavaScript, so the example plays the engine's part: it reports the page finished to the SDK's
 * WebViewClient and delivers the page's navigations (mraid:// commands, a link tap) to it.
 */
package example

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.RecordingWebView
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose
import net.almenex.renderer.standalone.MNetBannerView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.time.Duration

object BannerExample {
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val banner = MNetBannerView(activity)
        activity.setContentView(banner)
        banner.setListener(object : MNetBannerView.Listener {
            override fun onAdLoaded() = println("banner listener: onAdLoaded")
            override fun onAdFailed(error: MNetAdError) = println("banner listener: onAdFailed ${error.code} ${error.message}")
            override fun onAdClicked() = println("banner listener: onAdClicked")
            override fun onAdDisplayed() = println("banner listener: onAdDisplayed")
            override fun onAdClosed() = println("banner listener: onAdClosed")
            override fun onAdEvent(event: MNetAdEvent) = println("banner listener: onAdEvent ${event.eventType} (${event.format})")
        })

        banner.addFriendlyObstruction(View(activity), MNetFriendlyObstructionPurpose.CLOSE_AD, "host close button")
        banner.loadAd("   ", 320 to 50)

        // HTML banner: the engine finishes the page; the user looks at it for a second, then taps a link.
        banner.loadAd("<a href=\"https://example.com/landing\">Shop now</a>", 320 to 50)
        val html = findWebView(banner)!!
        println("HTML banner: the view holds ${html.javaClass.simpleName}")
        awaitMain { shadowOf(html).webViewClient != null } // the SDK starts the load on the main looper
        shadowOf(html).webViewClient.onPageFinished(html, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(html).webViewClient.shouldOverrideUrlLoading(html, request("https://example.com/landing"))
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.lastOrNull()
        println("click routed to ${started?.component?.className} url=${started?.getStringExtra("extra_url")} " +
            "closeDelay=${started?.getIntExtra("extra_close_delay_ms", -1)} js=${started?.getStringExtra("extra_js_url")}")
        if (started != null) {
            val browser = Robolectric.buildActivity(MNetBrowserActivity::class.java, started).setup().get()
            println("MNetBrowserActivity opened ${browser.webView?.let { shadowOf(it).lastLoadedUrl }} finishing=${browser.isFinishing}")
        }

        // MRAID banner replaces the HTML one; the engine fetches mraid.js, finishes the page, and the bridge sets it up.
        banner.loadAd("<script src=\"mraid.js\"></script><div onclick=\"mraid.expand()\">MRAID</div>", 320 to 50)
        val mraid = findWebView(banner)!!
        println("MRAID banner: the view holds ${mraid.javaClass.simpleName} (children=${banner.childCount})")
        awaitMain { shadowOf(mraid).lastLoadDataWithBaseURL != null }
        val script = shadowOf(mraid).webViewClient.shouldInterceptRequest(mraid, request("https://appassets.androidplatform.net/mraid.js"))
        println("mraid.js request served: ${script?.mimeType} ${script?.data?.readBytes()?.size} bytes")
        shadowOf(mraid).webViewClient.onPageFinished(mraid, "https://appassets.androidplatform.net/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // lets the shown ad be laid out
        printPageCalls("on load", mraid)
        var expanded: ActivityController<MraidActivity>? = null
        for (command in listOf("mraid://expand", "mraid://close", "mraid://resize?width=300&height=250", "mraid://unload")) {
            shadowOf(mraid).webViewClient.shouldOverrideUrlLoading(mraid, command)
            awaitMain(1_000) { false }
            // The system's part: start the activity the SDK asked for, destroy the one it finished.
            generateSequence { shadowOf(activity.application).nextStartedActivity }
                .firstOrNull { it.component?.className == MraidActivity::class.java.name }?.let {
                println("$command started ${it.component?.className}")
                expanded = Robolectric.buildActivity(MraidActivity::class.java, it).setup()
                println("  the ad's WebView is now shown by MraidActivity: ${expanded!!.get().findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) === mraid.parent}")
            }
            expanded?.takeIf { it.get().isFinishing }?.let {
                it.pause().stop().destroy()
                expanded = null
                println("$command finished MraidActivity; the ad's WebView is back in the banner: ${findWebView(banner) === mraid}")
            }
            printPageCalls(command, mraid)
        }

        banner.destroy()
        banner.loadAd("<div>late</div>", 320 to 50)
    }

    private fun printPageCalls(step: String, webView: WebView) {
        val calls = Shadow.extract<RecordingWebView>(webView).takeCalls()
        println("bridge -> page ($step): " + calls.joinToString(" | ") { RecordingWebView.script(it).take(90) })
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
