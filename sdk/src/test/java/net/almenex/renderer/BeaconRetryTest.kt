/*
 * Beacon retry: beacons a previous run could not deliver, left in its pending stores, are
 * sent at the next initialize; those past their age or attempt limit are dropped (and the dropped
 * log events reported). MNetSDK initializes once per process, so the stores are laid down as the
 * previous process left them (timestamp|attempts|url), before this process initializes.
 */
package net.almenex.renderer

import adserver.AdServerStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconRetryTest {
    @Test
    fun storedBeaconsAreDeliveredAtTheNextInitialize() {
        val server = AdServerStandIn()
        val base = server.start()
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val impressions = File(TestHost.app.filesDir, "mnet_pending_impressions.jsonl")
        val events = File(TestHost.app.cacheDir, "pending_log_events.jsonl")
        impressions.writeText("$now|0|$base/track/burl\n$now|4|$base/track/burl-last-try\n" +
            "$now|5|$base/track/burl-exhausted\n${now - 25 * hour}|0|$base/track/burl-expired\n")
        events.writeText("$now|1|$base/track/imp-pixel\n${now - hour}|0|$base/track/pixel-expired\n")

        assertEquals("ready", TestHost.startAndInit(server = server).second)
        fun paths() = server.requestsTo("/track").map { it.path }
        assertTrue(TestHost.awaitMain { paths().size >= 3 })
        Thread.sleep(500)
        assertEquals(setOf("/track/burl", "/track/burl-last-try", "/track/imp-pixel"), paths().toSet())
        assertEquals(3, paths().size)
        assertFalse(impressions.exists() || events.exists())
        assertTrue(TestHost.awaitMain { server.requestsTo("/log").any { "pending_events_dropped" in it.path } })
        server.stop()
    }
}
