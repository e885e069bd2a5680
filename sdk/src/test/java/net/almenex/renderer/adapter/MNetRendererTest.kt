/* The adapter API as a mediation adapter calls it: render, release and failure report, logged to the stand-in. */
package net.almenex.renderer.adapter

import android.app.Activity
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MNetRendererTest {
    @Test
    fun renderReleaseAndReportAreLoggedUnderTheRequestKey() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val request = RenderRequest(adm = "<div>ad</div>", size = 320 to 50, crid = "cr-a", bdp = 1.5, key = "k1")
        val events = mutableListOf<String>()
        val callbacks = object : MNetAdCallbacks { override fun onAdLoaded() { events += "loaded" } }
        // Before initialize, both render calls throw instead of rendering.
        assertThrows(IllegalStateException::class.java) { MNetRenderer.renderBanner(host, request, callbacks) }
        assertThrows(IllegalStateException::class.java) { MNetRenderer.renderInterstitial(host, request, callbacks) }

        val (server, outcome) = TestHost.startAndInit()
        assertEquals("ready", outcome)
        // onAdLoaded has already fired when renderBanner returns, as no looper idling happens
        // before the check.
        val view = MNetRenderer.renderBanner(host, request, callbacks)
        assertEquals(listOf("loaded"), events)
        assertTrue(view.width >= 0)
        // The trailing & matches the whole evtid value, so render_error does not also match a
        // longer id.
        fun logged(evtid: String) = server.requestsTo("/log").filter { "evtid=$evtid&" in it.path }
        assertTrue(TestHost.awaitMain { logged("render_request").any { "crid=cr-a" in it.path } })

        MNetRenderer.releaseAd("k1")
        // After the first release, nothing is left under k1, and this call logs nothing.
        MNetRenderer.releaseAd("k1") // both entries are gone: no second unrender
        // The width and height become sz=300x250, and the message is URL-encoded into errmsg.
        MNetRenderer.reportAdLoadFailure("cr-b", 0.5, 300, 250, "seat", "no fill")
        assertTrue(TestHost.awaitMain { logged("render_unrender").isNotEmpty() && logged("render_error").isNotEmpty() })
        // The predicate never holds; this only gives a late second unrender a full second to
        // arrive before counting.
        TestHost.awaitMain(1_000) { false }
        assertEquals(1, logged("render_unrender").size)
        // The unrender event keeps the crid and size of the request released under k1.
        assertTrue("crid=cr-a&sz=320x50" in logged("render_unrender")[0].path)
        val error = logged("render_error").single().path
        assertTrue(error, "crid=cr-b" in error && "sz=300x250" in error && "errmsg=no%20fill" in error)
        server.stop()
    }
}
