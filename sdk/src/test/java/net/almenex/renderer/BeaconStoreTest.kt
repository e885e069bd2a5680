/*
 * Error path of the beacons: a seen banner fires its burl, impression pixel and view
 * logging URL; when the ad server answers 500 they are kept in the pending stores for the retry.
 */
package net.almenex.renderer

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.standalone.MNetBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconStoreTest {
    @Test
    fun failedBeaconsOfASeenBannerAreStored() {
        val (server, outcome) = TestHost.startAndInit()
        assertEquals("ready", outcome)
        val base = server.baseUrl()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        val banner = MNetBannerView(activity)
        activity.setContentView(banner)
        server.setStatus(500)
        banner.loadAd(RenderRequest("<p>ad</p>", 300 to 250, burl = "$base/track/burl",
            impPixelUrl = "$base/track/imp", viewLoggingUrls = listOf("$base/track/view")))
        // Moves the main looper's clock on by 2 s (10 × 200 ms) while the banner is displayed, so
        // it fires its beacons.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        val impressions = File(TestHost.app.filesDir, "mnet_pending_impressions.jsonl")
        val events = File(TestHost.app.cacheDir, "pending_log_events.jsonl")
        // Each stored line is timestamp|attempts|url; limit = 3 keeps any '|' inside the URL in
        // the third part.
        fun stored(f: File) = if (f.exists()) f.readLines().map { it.split("|", limit = 3) } else emptyList()
        // The event store may also hold other log events, so only URLs under /track/ are counted.
        assertTrue(TestHost.awaitMain {
            stored(impressions).isNotEmpty() && stored(events).count { "/track/" in it[2] } == 2
        })
        // drop(1) removes the timestamp, leaving the attempt count "0" and the burl as the only
        // stored impression.
        assertEquals(listOf(listOf("0", "$base/track/burl")), stored(impressions).map { it.drop(1) })
        assertEquals(setOf("$base/track/imp", "$base/track/view"), stored(events).map { it[2] }.filter { "/track/" in it }.toSet())
        assertEquals(2, server.requestsTo("/track/burl").size) // tried twice before it was stored
        server.stop()
    }
}
