/*
 * Runs one MNetBannerView through five loads in order: before the SDK is initialised, HTML markup,
 * MRAID markup, blank markup, and markup after destroy. The anonymous Listener turns each callback
 * into a string in events, so one ordered list checks which callbacks fired and in what sequence.
 * Robolectric runs no page engine. The test therefore finds the banner's WebView with webViewIn,
 * calls its client's onPageFinished itself, and waits with TestHost.awaitMain for the callbacks
 * that follow.
 */
package net.almenex.renderer.standalone

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** HTML and MRAID markup in MNetBannerView, with the listener's events and errors. */
@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    private val events = mutableListOf<String>()
    private val recorder = object : MNetBannerView.Listener {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailed(error: MNetAdError) { events += "failed:${error.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdEvent(event: MNetAdEvent) { events += event.eventType }
    }

    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun htmlThenMraidMarkupRenderIntoTheView() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val banner = MNetBannerView(activity).apply { setListener(recorder) }
        activity.setContentView(banner)
        // Blank markup before TestHost.startAndInit gives NOT_INITIALIZED, not the
        // INVALID_AD_MARKUP the same kind of input gets later, so the initialisation check comes
        // first.
        banner.loadAd("  ", 320 to 50)
        assertEquals(listOf("failed:NOT_INITIALIZED"), events)
        val (server, outcome) = TestHost.startAndInit()
        assertEquals("ready", outcome)

        banner.loadAd("<div>hello</div>", 320 to 50)
        val html = webViewIn(banner)!!
        // The client may be set only after loadAd returns, so the test waits for it before firing
        // onPageFinished.
        TestHost.awaitMain { shadowOf(html).webViewClient != null }
        shadowOf(html).webViewClient.onPageFinished(html, null)
        TestHost.awaitMain { "displayed" in events }
        assertEquals("DebuggableWebView", html.javaClass.simpleName)

        banner.loadAd("<script src=\"mraid.js\"></script><div>mraid</div>", 320 to 50)
        val mraid = webViewIn(banner)!!
        assertEquals("AdWebView", mraid.javaClass.simpleName)
        // The MRAID script tag gets a different WebView class, and that WebView replaces the HTML
        // one rather than sitting beside it.
        assertEquals(1, banner.childCount)
        TestHost.awaitMain { shadowOf(mraid).lastLoadDataWithBaseURL != null }
        shadowOf(mraid).webViewClient.onPageFinished(mraid, null)
        TestHost.awaitMain { events.count { it == "displayed" } == 2 }
        assertEquals(listOf("failed:NOT_INITIALIZED", "bidWon", "loaded", "displayed", "adRendered", "bidWon", "loaded", "displayed"), events)

        banner.loadAd(" \n ", 320 to 50)
        // The blank load is also reported to the test server's /log endpoint; paths are
        // URL-decoded before the text is matched.
        val logged = { server.requestsTo("/log").any { "adm is null or empty" in java.net.URLDecoder.decode(it.path, "UTF-8") } }
        assertTrue("render error reported", TestHost.awaitMain(5_000, logged))
        banner.destroy()
        banner.loadAd("<div>again</div>", 320 to 50)
        // After destroy, a load fails with UNKNOWN and the banner keeps no child views.
        assertEquals(listOf("failed:INVALID_AD_MARKUP", "failed:UNKNOWN"), events.takeLast(2))
        assertEquals(0, banner.childCount)
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}
