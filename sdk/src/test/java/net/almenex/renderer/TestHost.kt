/* Test helper: the host's part (ad-server stand-in, SDK initialization, looper idling) shared by the tests. */
package net.almenex.renderer

import adserver.AdServerStandIn
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Lets the main looper run what the SDK posts until [done] holds; false after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return true
    }

    /** Starts a stand-in server and initializes the SDK against it; returns the server and the outcome. */
    fun startAndInit(cid: String = "test-cid", server: AdServerStandIn = AdServerStandIn()): Pair<AdServerStandIn, String?> {
        val base = server.start()
        var outcome: String? = null
        MNetSDK.initialize(app, MNetInitConfiguration.builder(cid).setOtaBaseUrl(base).build(), object : MNetInitListener {
            override fun onReady() { outcome = "ready" }
            override fun onSetupFailed(error: String) { outcome = error }
        })
        awaitMain { outcome != null }
        return server to outcome
    }
}
