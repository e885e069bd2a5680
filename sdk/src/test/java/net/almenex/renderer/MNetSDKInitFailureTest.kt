/* Initialize's error paths, in the one order a single process allows: every failure lets a later initialize retry. */
package net.almenex.renderer

import adserver.AdServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MNetSDKInitFailureTest {
    /**
     * Returns the error string or "ready", or null if neither callback arrives within 15 s.
     */
    private fun init(cid: String, base: String): String? {
        var outcome: String? = null
        MNetSDK.initialize(TestHost.app, MNetInitConfiguration.builder(cid).setOtaBaseUrl(base).build(), object : MNetInitListener {
            override fun onReady() { outcome = "ready" }
            override fun onSetupFailed(error: String) { outcome = error }
        })
        TestHost.awaitMain(15_000) { outcome != null }
        return outcome
    }

    @Test
    fun failureReasonsThenRetryThenCidMismatch() {
        // A blank cid is refused by the builder itself, before any network call.
        assertTrue(runCatching { MNetInitConfiguration.builder(" ") }.exceptionOrNull() is IllegalArgumentException)

        val server = AdServerStandIn()
        val base = server.start()
        server.setKillSwitch(true)
        // The kill switch fails initialize with "kill_switch" and leaves the SDK not ready, so
        // later calls can still retry.
        assertEquals("kill_switch", init("c1", base))
        assertFalse(MNetSDK.isReady)
        server.setKillSwitch(false)

        server.setStatus(500)
        assertEquals("Config fetch failed", init("c1", base))
        server.setStatus(0)

        // Starting then stopping a server gives a base URL with nothing listening. Such a
        // connection failure reports the same message as a 500.
        val down = AdServerStandIn().run { val b = start(); stop(); b }
        assertEquals("Config fetch failed", init("c1", down))
        assertFalse(MNetSDK.isReady)

        // After three failures, a fresh cid initializes. A later different cid is refused with
        // cid_mismatch, and the SDK stays ready.
        assertEquals("ready", init("c2", base))
        assertTrue(MNetSDK.isReady)
        assertEquals("cid_mismatch", init("c1", base))
        assertTrue(MNetSDK.isReady)
        server.stop()
    }
}
