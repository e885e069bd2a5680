/* The rules that tracking and event logging rest on: which ad events are sent (logs entry, lper, endpoint), and how BeaconClient sends and sorts replies. */
package net.almenex.renderer.internal

import adserver.AdServerStandIn
import kotlinx.coroutines.runBlocking
import net.almenex.renderer.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    @Test
    fun adEventsNeedALogsEntryAnEndpointAndTheirSamplingRoll() {
        val server = AdServerStandIn()
        val base = server.start()
        val cm = AdConfigManager(TestHost.app, base)
        val logger = EventStoreFactory.createAdSessionStore(TestHost.app, "c1", "1.1.0", cm, null)
        fun send(config: String, crid: String, n: Int) {
            cm.config = ConfigParser.parseConfig(JSONObject(config))
            val ctx = RenderContext(crid, "300x250", null, "banner", "display", null, null)
            repeat(n) { logger.logAdEvent(RenderEvent.RENDER_VIEW, ctx, emptyMap()) }
        }
        // There are five batches. lper 1 sends all 10 events and lper 2 sends about half of 200.
        // lper 0 sends none, an event missing from logs sends none, and a config without
        // logging_endpoint sends none.
        send("""{"logging_endpoint":"$base/log","logs":{"RENDER_VIEW":{"lper":1}}}""", "all", 10)
        send("""{"logging_endpoint":"$base/log","logs":{"RENDER_VIEW":{"lper":2}}}""", "half", 200)
        send("""{"logging_endpoint":"$base/log","logs":{"RENDER_VIEW":{"lper":0}}}""", "none", 10)
        send("""{"logging_endpoint":"$base/log","logs":{"RENDER_SUCCESS":{"lper":1}}}""", "nolog", 10)
        send("""{"logs":{"RENDER_VIEW":{"lper":1}}}""", "noendpoint", 10)
        // The trailing & makes the crid match whole rather than as the start of a longer value.
        fun got(crid: String) = server.requestsTo("/log").filter { "crid=$crid&" in it.path }
        assertTrue(TestHost.awaitMain { got("all").size == 10 })
        Thread.sleep(1_000)
        assertTrue(got("all").all { "evtid=render_view&" in it.path && "lper=1" in it.path })
        // One in lper: 200 events at lper 2 keep about 100 (bounds are over 5 standard deviations away).
        assertTrue(got("half").size.toString(), got("half").size in 60..140)
        // With a mean of 200 × 1/2 = 100 and a deviation of √(200 × 1/4) ≈ 7.1, the bounds 60 and
        // 140 sit about 5.7 deviations out. Every kept event must also carry lper=2.
        assertTrue(got("half").all { "lper=2" in it.path })
        assertEquals(0, got("none").size + got("nolog").size + got("noendpoint").size)
        server.stop()
    }

    @Test
    fun beaconRepliesAreSortedAndLongUrlsPosted() = runBlocking {
        val server = AdServerStandIn()
        val base = server.start()
        val client = BeaconClient()
        fun fire(status: Int, url: String = "$base/track/s$status"): StoreResult {
            server.setStatus(status)
            return runBlocking { client.fire(url) }
        }
        // 200 and 204 give OK, 400 and 404 give DISCARD, and 408, 429, 500 and 503 give PERSIST.
        assertEquals(
            listOf(StoreResult.OK, StoreResult.OK, StoreResult.DISCARD, StoreResult.DISCARD,
                StoreResult.PERSIST, StoreResult.PERSIST, StoreResult.PERSIST, StoreResult.PERSIST),
            listOf(200, 204, 400, 404, 408, 429, 500, 503).map { fire(it) },
        )
        // A retryable reply is tried twice before it is stored; a client error only once.
        assertEquals(2, server.requestsTo("/track/s500").size)
        assertEquals(1, server.requestsTo("/track/s404").size)
        // No server at all: stored for the retry.
        server.stop()
        assertEquals(StoreResult.PERSIST, fire(0))

        val again = AdServerStandIn()
        val base2 = again.start()
        // The query here is 8,100 characters long. It must arrive as a POST to the bare path with
        // the query as the body, while the short URL stays a GET with its query.
        val long = "$base2/track/long?x=" + "a".repeat(8_100)
        assertEquals(StoreResult.OK, runBlocking { client.fire(long) })
        assertEquals(StoreResult.OK, runBlocking { client.fire("$base2/track/short?x=1") })
        val (post, get) = again.requestsTo("/track/")
        assertEquals(listOf("POST", "/track/long", "x=" + "a".repeat(8_100)), listOf(post.method, post.path, post.body))
        assertEquals(listOf("GET", "/track/short?x=1"), listOf(get.method, get.path))
        again.stop()
    }
}
