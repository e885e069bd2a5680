/* Event log: the init event and an ad event reach the config's logging_endpoint, built with the common, consent and ad fields. */
package net.almenex.renderer

import android.net.Uri
import net.almenex.renderer.standalone.MNetBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLogTest {
    @Test
    fun initAndAdEventsReachTheLoggingEndpoint() {
        val (server, outcome) = TestHost.startAndInit("log-cid")
        assertEquals("ready", outcome)
        // A blank creative is reported as a render error event.
        MNetBannerView(TestHost.app).loadAd("  ", 300 to 250)
        fun events() = server.requestsTo("/log").map { Uri.parse(it.path) }
        assertTrue(TestHost.awaitMain {
            events().any { it.getQueryParameter("evttyp") == "init" } &&
                events().any { it.getQueryParameter("evtid") == "render_error" }
        })
        val init = events().first { it.getQueryParameter("evttyp") == "init" }
        assertEquals(listOf("kfk", "mobevents", "log-cid", "ready", "1"),
            listOf("logid", "evtid", "cid", "state", "lper").map { init.getQueryParameter(it) })
        val error = events().first { it.getQueryParameter("evtid") == "render_error" }
        assertEquals(listOf("log-cid", "300x250", "banner", "adm is null or empty", "1"),
            listOf("cid", "sz", "placement", "errmsg", "lper").map { error.getQueryParameter(it) })
        assertTrue(error.getQueryParameterNames().containsAll(listOf("gdpr", "coppa_enf", "usp_status")))
        server.stop()
    }
}
