/*
 * The host's part for the VAST jobs (3 for VAST, 9, 11, 12): an activity shows MNetBannerView and
 * the app loads VAST markup fetched from the ad-server stand-in (inline, a wrapper, an HLS stream,
 * and tags that fail), then a video MNetInterstitial with half-and-half, skip and replay, and an
 * HTML banner for its OM session. It prints what came back: listener events, what the user did,
 * the tracking requests the stand-in received in order, what the view shows at the end and the OM
 * session calls. Robolectric has no media engine, compositor or window manager, so this plays
 * their part and no more: MediaPlayer gets a 10 s medium (ShadowMediaPlayer's media info), the
 * TextureView is handed its surface texture, the window gets focus, started activities are
 * created, and the clock is advanced while the video plays.
 */
package example

import adserver.AdServerStandIn
import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.iab.omid.library.medianet.adsession.AdSession
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity
import net.almenex.renderer.standalone.MNetBannerView
import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose
import net.almenex.renderer.standalone.MNetInterstitial
import net.almenex.renderer.standalone.MNetInterstitialActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL
import java.time.Duration

object VastExample {
    fun run(server: AdServerStandIn, base: String) {
        val sessionsBefore = AdSession.sessions().size
        // The media engine's part: every data source is a 10 s video that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // The window manager's part: the activity's window has focus, as on a device.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        // inline: the user unmutes, mutes again and taps the call to action while it plays.
        playInBanner(activity, server, base, "inline.xml") { at, banner ->
            when (at) {
                3_000L, 4_000L -> findFirst(banner) { it.contentDescription in listOf("Mute", "Unmute") }
                    ?.let { println("  user taps ${it.contentDescription}"); it.performClick() }
                6_000L -> clickFirst(banner) { it is TextView && it.text == "Learn More" }.also { println("  user taps the call to action") }
            }
        }
        // wrapper: the app turns the companion on, so the companion is the end card after the video.
        MNetSDK.setControlsOverride(mapOf("companion_enabled" to true))
        playInBanner(activity, server, base, "wrapper.xml") { _, _ -> }
        MNetSDK.setControlsOverride(emptyMap())
        // streaming: a bid whose media file is an HLS stream plays through the media3 player.
        println("(the next tag is inline.xml with its media file turned into an HLS stream)")
        playInBanner(activity, server, base, "inline.xml", {
            it.replace("delivery=\"progressive\" type=\"video/mp4\"", "delivery=\"streaming\" type=\"application/x-mpegurl\"")
                .replace("video.mp4", "stream.m3u8")
        }) { _, _ -> }
        playInBanner(activity, server, base, "broken.xml") { _, _ -> }
        println("(the next tag is wrapper.xml pointing at a tag the server does not have)")
        playInBanner(activity, server, base, "wrapper.xml", { it.replace("/vast/inline.xml", "/vast/missing.xml") }) { _, _ -> }
        println("(the next tag is inline.xml cut off in the middle)")
        playInBanner(activity, server, base, "inline.xml", { it.substring(0, it.length / 2) }) { _, _ -> }
        // half-and-half: the app turns hnh_enabled on for a full-screen video interstitial.
        MNetSDK.setControlsOverride(mapOf("hnh_enabled" to true))
        halfAndHalf(activity, server, base)
        // replay: without a companion the full-screen video offers a replay button after it ends.
        MNetSDK.setControlsOverride(mapOf("companion_enabled" to false))
        replayAndClose(activity, server, base)
        MNetSDK.setControlsOverride(emptyMap())
        // Open Measurement of an HTML ad: the app declares its own overlay as a friendly obstruction.
        htmlSession(activity)
        AdSession.sessions().drop(sessionsBefore).forEach { println("OM session: ${it.events.joinToString(" | ")}") }
    }

    private fun halfAndHalf(host: Activity, server: AdServerStandIn, base: String) {
        val before = server.requestsTo("/track").size
        val events = mutableListOf<String>()
        val (interstitial, screen) = showVastInterstitial(host, base, "with hnh_enabled", events) ?: return
        awaitMain(2_000) { false }
        findFirst(screen.get().window.decorView) { it is TextureView }?.let { tv ->
            (tv as TextureView).surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 480)
        }
        advance(2_000)
        val adView = findFirst(screen.get().window.decorView) { it.javaClass.simpleName == "VastContainerView" }!!
        println("  user taps the call to action")
        clickFirst(adView) { it is TextView && it.text == "Learn More" }
        val landing = shadowOf(host).nextStartedActivity ?: shadowOf(screen.get()).nextStartedActivity
        println("  activity started: ${landing?.component?.shortClassName}")
        if (landing != null && landing.component?.className == HalfAndHalfActivity::class.java.name) {
            val hnh = Robolectric.buildActivity(HalfAndHalfActivity::class.java, landing).setup()
            awaitMain(500) { false }
            val panelWebView = findFirst(hnh.get().window.decorView) { it is WebView } as WebView?
            println("  half-and-half shows: ad view moved in=${isInside(adView, hnh.get().window.decorView)}, landing page=${panelWebView?.let { shadowOf(it).lastLoadedUrl }}")
            hnh.get().adPanel?.handleBar?.let { handle ->
                // The user taps the panel's handle: the landing expands, then a second tap brings it back.
                tap(handle); advance(1_000)
                println("  user taps the panel handle: panel ${hnh.get().container?.state}")
                tap(handle); advance(1_000)
                println("  user taps the panel handle: panel ${hnh.get().container?.state}")
            }
            hnh.pause().stop().destroy()
            println("  half-and-half destroyed: ad view back in the interstitial=${isInside(adView, screen.get().window.decorView)}")
        }
        var waited = 0L
        while (findFirst(adView) { it is TextView && it.text == "Skip" && it.isShown } == null && waited < 8_000) { advance(100); waited += 100 }
        println("  user taps skip")
        clickFirst(adView) { it is TextView && it.text == "Skip" }
        advance(500)
        println("  after the video: ${describe(adView)}")
        println("  listener: ${events.joinToString()}")
        server.requestsTo("/track").drop(before).forEach { println("  tracking received: ${it.path}") }
        screen.pause().stop().destroy()
        interstitial.destroy()
        awaitMain(500) { false }
    }

    private fun htmlSession(activity: Activity) {
        val banner = MNetBannerView(activity)
        val appOverlay = View(activity)
        banner.addFriendlyObstruction(appOverlay, MNetFriendlyObstructionPurpose.OTHER, "app overlay")
        activity.setContentView(banner, ViewGroup.LayoutParams(320, 50))
        banner.loadAd("<html><body><a href=\"https://example.com\">HTML ad</a></body></html>", 320 to 50)
        awaitMain(1_000) { false }
        // The WebView engine's part: the page has finished loading.
        (findFirst(banner) { it is WebView } as WebView?)?.let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        advance(2_000)
        banner.destroy()
        awaitMain(500) { false }
        println("HTML ad in MNetBannerView loaded, shown and destroyed")
    }

    private fun replayAndClose(host: Activity, server: AdServerStandIn, base: String) {
        val before = server.requestsTo("/track").size
        val events = mutableListOf<String>()
        val (interstitial, screen) = showVastInterstitial(host, base, "without companion", events) ?: return
        awaitMain(2_000) { false }
        val root = screen.get().window.decorView
        findFirst(root) { it is TextureView }?.let { tv ->
            (tv as TextureView).surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 480)
        }
        advance(11_000)
        val replay = findFirst(root) { it is ImageView && it.layoutParams is FrameLayout.LayoutParams && (it.layoutParams as FrameLayout.LayoutParams).gravity == Gravity.CENTER && it.parent.javaClass.simpleName == "VastContainerView" }
        println("  after the video: replay button shown=${replay != null}")
        replay?.performClick()?.also { println("  user taps replay") }
        advance(3_000)
        println("  3 s after replay: ${describe(findFirst(root) { it.javaClass.simpleName == "VastContainerView" }!!)}")
        advance(8_000)
        println("  user taps close (close button shown=${screen.get().closeButton?.isShown})")
        screen.get().closeButton?.performClick()
        advance(500)
        println("  interstitial finishing=${screen.get().isFinishing}")
        screen.pause().stop().destroy()
        awaitMain(500) { false }
        println("  listener: ${events.joinToString()}")
        server.requestsTo("/track").drop(before).forEach { println("  tracking received: ${it.path}") }
        interstitial.destroy()
        awaitMain(500) { false }
    }

    /** Loads inline.xml into an MNetInterstitial, shows it and builds the activity it started; null if none. */
    private fun showVastInterstitial(host: Activity, base: String, what: String, events: MutableList<String>) :
        Pair<MNetInterstitial, org.robolectric.android.controller.ActivityController<MNetInterstitialActivity>>? {
        val interstitial = MNetInterstitial(host)
        interstitial.listener = object : MNetInterstitial.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdDismissed() { events += "dismissed" }
            override fun onAdFailed(error: MNetAdError) { events += "failed(${error.code}: ${error.message})" }
        }
        println("VAST inline.xml in MNetInterstitial $what:")
        interstitial.load(URL("$base/vast/inline.xml").readText(), 320 to 480)
        awaitMain { events.any { it == "loaded" || it.startsWith("failed") } }
        interstitial.show()
        val shown = shadowOf(host).nextStartedActivity
            ?: return null.also { println("  show() started no activity; ${events.joinToString()}") }
        return interstitial to Robolectric.buildActivity(MNetInterstitialActivity::class.java, shown).setup().windowFocusChanged(true)
    }

    private fun mediaFiles(activity: Activity) =
        java.io.File(activity.cacheDir, "vast_media").list()?.let { "${it.size} file(s) in cacheDir/vast_media" } ?: "none downloaded"

    private fun tap(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun isInside(v: View, root: View): Boolean = findFirst(root) { it === v } != null

    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            left -= 100
        }
    }

    private fun playInBanner(
        activity: Activity, server: AdServerStandIn, base: String, tag: String,
        edit: (String) -> String = { it }, user: (Long, View) -> Unit,
    ) {
        val before = server.requestsTo("/track").size
        val adm = edit(URL("$base/vast/$tag").readText())
        val events = mutableListOf<String>()
        val banner = MNetBannerView(activity)
        banner.setListener(object : MNetBannerView.Listener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdFailed(error: MNetAdError) { events += "failed(${error.code}: ${error.message})" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdEvent(event: MNetAdEvent) { events += "event(${event.eventType})" }
        })
        activity.setContentView(banner, ViewGroup.LayoutParams(300, 250))
        println("VAST $tag in MNetBannerView:")
        banner.loadAd(adm, 300 to 250)
        awaitMain { events.any { it == "displayed" || it.startsWith("failed") } }
        if (events.contains("displayed")) {
            // The compositor's part: the player's TextureView gets its surface.
            findFirst(banner) { it is TextureView }?.let { tv ->
                (tv as TextureView).surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 250)
            }
            var at = 0L
            while (at < 12_000L) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(5)
                at += 100
                user(at, banner)
            }
            println("  media: ${mediaFiles(activity)}")
            shadowOf(activity).nextStartedActivity?.let { println("  activity started: ${it.component?.shortClassName} ${it.dataString ?: ""}") }
        }
        awaitMain(1_500) { false }
        println("  listener: ${events.joinToString()}")
        println("  view shows: ${describe(banner)}")
        server.requestsTo("/track").drop(before).forEach { println("  tracking received: ${it.path}") }
        banner.destroy()
        awaitMain(500) { false }
    }

    private fun clickFirst(root: View, test: (View) -> Boolean) = findFirst(root, test)?.performClick()

    private fun findFirst(v: View, test: (View) -> Boolean): View? = when {
        test(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findFirst(v.getChildAt(it), test) }
        else -> null
    }

    private fun describe(v: View): String = when (v) {
        is ViewGroup -> v.javaClass.simpleName + (0 until v.childCount).joinToString(",", "[", "]") { describe(v.getChildAt(it)) }
        else -> v.javaClass.simpleName
    }
}
