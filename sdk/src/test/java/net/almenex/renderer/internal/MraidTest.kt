package net.almenex.renderer.internal

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.webkit.WebView
import androidx.activity.ComponentActivity
import net.almenex.renderer.R
import net.almenex.renderer.RecordingWebView
import net.almenex.renderer.TestHost
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.standalone.MNetBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** The page's mraid:// commands, the bridge's answers, expand in MraidActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MraidTest {

    @Test
    fun commandsFromThePageAreHandledAndAnswered() {
        val (server, _) = TestHost.startAndInit()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var closed = false
        val banner = MNetBannerView(activity).apply {
            setListener(object : MNetBannerView.Listener { override fun onAdClosed() { closed = true } })
        }
        // Attaching the banner lets it be laid out, and the viewability and position checks below
        // depend on that layout.
        activity.setContentView(banner)
        banner.loadAd("<script src=\"mraid.js\"></script><div>mraid</div>", 320 to 50)
        val web = (banner.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // A lambda so each call reads the client set on the WebView at that moment.
        val client = { shadowOf(web).webViewClient }
        // The creative arrives via loadDataWithBaseURL. onPageFinished is then called by hand, and
        // the bridge's ready sequence follows it.
        TestHost.awaitMain { shadowOf(web).lastLoadDataWithBaseURL != null }
        client().onPageFinished(web, null)
        val page = Shadow.extract<RecordingWebView>(web)
        fun sent(): String = page.takeCalls().joinToString("\n") { RecordingWebView.script(it) }
        var ready = ""
        // Each sent() call clears what it read, so the polled output is added to ready until
        // notifyReadyEvent turns up.
        TestHost.awaitMain { sent().also { ready += it }.contains("notifyReadyEvent") }
        assertTrue(ready, ready.contains("mraidbridge.setCurrentAppOrientation(\"portrait\",false)"))
        // The shown WebView is laid out; the tracker's check 200 ms later reaches the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val laidOut = sent()
        assertTrue(laidOut.contains("mraidbridge.setIsViewable(true)"))
        // ...with its laid-out position and exposure; the expand then carries that size.
        assertTrue(laidOut, laidOut.contains("mraidbridge.setCurrentPosition(0,182,320,50)"))
        assertTrue(laidOut, laidOut.contains("mraidbridge.setExposureProperties(100.0,{x:0,y:238,width:320,height:50},[])"))

        // An expand without a url keeps the same WebView, which is why the new activity's root
        // holds web itself.
        client().shouldOverrideUrlLoading(web, "mraid://expand")
        // The predicate never holds; this idles the looper for 2 s so the expand's posted work
        // runs.
        TestHost.awaitMain(2_000) { false }
        assertTrue(sent().contains("mraidbridge.notifySizeChangeEvent(320,50)"))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(MraidActivity::class.java.name, intent.component?.className)
        // Building MraidActivity from the started intent moves the WebView into it, and the page
        // is told its state is expanded.
        val expanded = Robolectric.buildActivity(MraidActivity::class.java, intent).setup()
        assertTrue(sent().contains("mraidbridge.setState(\"expanded\")"))
        val root = expanded.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) === web)
        // The second child of the expanded root is the close button, drawn from mnet_ic_close.
        assertEquals(R.drawable.mnet_ic_close, shadowOf((root.getChildAt(1) as ImageView).drawable).createdFromResId)

        // forceOrientation=landscape is applied to the expanded activity's requested orientation.
        client().shouldOverrideUrlLoading(web, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape")
        assertTrue(TestHost.awaitMain(2_000) { expanded.get().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE })

        // Close finishes the activity. After it is destroyed, the WebView is back in the banner's
        // container, and the state returns to default.
        client().shouldOverrideUrlLoading(web, "mraid://close")
        TestHost.awaitMain(2_000) { false }
        assertTrue(expanded.get().isFinishing)
        expanded.pause().stop().destroy()
        assertTrue(web.parent!!.parent === banner)
        assertTrue(sent().contains("mraidbridge.setState(\"default\")"))

        // In the default state, resize is refused with an error event, and nativeCallComplete is
        // still sent for it.
        client().shouldOverrideUrlLoading(web, "mraid://resize?width=300&height=250")
        TestHost.awaitMain(2_000) { false }
        val resize = sent()
        assertTrue(resize, resize.contains("mraidbridge.notifyErrorEvent(\"resize\""))
        assertTrue(resize, resize.contains("mraidbridge.nativeCallComplete(\"resize\")"))

        // Unload reaches the banner listener's onAdClosed, hides the container and sets the page
        // state to hidden.
        client().shouldOverrideUrlLoading(web, "mraid://unload")
        TestHost.awaitMain { closed }
        assertTrue(sent().contains("mraidbridge.setState(\"hidden\")"))
        assertFalse(banner.getChildAt(0).isShown)
        server.stop()
    }

    @Test
    fun commandUrlsParseToTheirCommands() {
        // A supported command parses to a CommandMessage; anything else gives a ResultMessage.
        fun parse(url: String) = MraidCommandParser.parseCommand(url)
        fun command(url: String) = (parse(url) as CommandMessage).command
        // The url parameter is percent-decoded before it becomes the command's uri.
        assertEquals("https://x.example/a?b=1", (command("mraid://open?url=https%3A%2F%2Fx.example%2Fa%3Fb%3D1") as OpenCommand).uri.toString())
        assertTrue(command("mraid://close") is CloseAction)
        assertEquals(null, (command("mraid://expand") as ExpandCommand).uri)
        assertEquals("https://x.example/e", (command("mraid://expand?url=https://x.example/e") as ExpandCommand).uri.toString())
        assertTrue(command("mraid://resize?width=300&height=250") is ResizeCommand)
        assertTrue(command("mraid://unload") is UnloadEvent)
        assertTrue(command("mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape") is SetOrientationCommand)
        // Unknown commands, an open without url or a loose orientation flag are unsupported (answered);
        // a non-mraid url is not a command at all.
        for (url in listOf("mraid://playVideo", "mraid://open", "mraid://setOrientationProperties?allowOrientationChange=yes&forceOrientation=none"))
            assertTrue(url, (parse(url) as ResultMessage).enabled)
        assertFalse((parse("https://x.example/mraid") as ResultMessage).enabled)
    }
}
