/* MNetSDK.initialize (listener and suspend forms together) against the stand-in; the advertising-id fetch fails under Robolectric. */
package net.almenex.renderer

import adserver.AdServerStandIn
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MNetSDKInitTest {
    @Test
    fun initializeFetchesConfigReportsReadyOnMainAndSendsInitTelemetry() {
        val server = AdServerStandIn()
        val config = MNetInitConfiguration.builder("c1").setOtaBaseUrl(server.start()).build()
        // Holds true only when onReady ran on the main looper; false means either a failure or the
        // wrong thread.
        var ready: Boolean? = null
        var suspended: MNetInitializationResult? = null
        MNetSDK.initialize(TestHost.app, config, object : MNetInitListener {
            override fun onReady() { ready = Looper.myLooper() == Looper.getMainLooper() }
            override fun onSetupFailed(error: String) { ready = false }
        })
        // Unconfined runs the suspend form at once on this thread, so both forms are in flight
        // together.
        CoroutineScope(Dispatchers.Unconfined).launch { suspended = MNetSDK.initialize(TestHost.app, config) }
        assertTrue(TestHost.awaitMain { ready != null && suspended != null })
        assertEquals(true, ready)
        assertEquals(MNetInitializationResult.Success, suspended)
        assertTrue(MNetSDK.isReady)

        // Two initialize calls lead to exactly one fetch of /c1, so concurrent calls share a
        // single config request.
        val fetches = server.requests().filter { it.path.startsWith("/c1?") }
        assertEquals(1, fetches.size)
        // Requiring ? or & before each parameter stops, for example, "dn=" from matching inside
        // another parameter's name.
        for (p in listOf("dn=", "os=android", "v=1.1.0", "device_name=", "screen_orientation=portrait", "screen_width=", "screen_height="))
            assertTrue(p, fetches[0].path.contains("[?&]$p".toRegex()))

        val wanted = listOf("otast", "otasz", "otartime", "init")
        // The return value is not checked here; a missing event still fails the exact-count
        // assertions below.
        TestHost.awaitMain { wanted.all { e -> server.requestsTo("/log").any { "evttyp=$e&" in it.path } } }
        val log = server.requestsTo("/log").map { it.path }
        for (e in wanted) assertEquals(e, 1, log.count { "evttyp=$e&" in it })
        assertTrue(log.single { "evttyp=init&" in it }.contains("state=ready"))
        // No Play services: the id lookup fails, is reported, and the zero id stands in.
        assertTrue(log.any { "where=AdvertisingIdProvider.get" in it })
        assertTrue(log.all { "useradid=00000000-0000-0000-0000-000000000000" in it && "coppa_enf=0" in it })
        server.stop()
    }
}
