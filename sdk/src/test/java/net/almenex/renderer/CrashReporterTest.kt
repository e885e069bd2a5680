/* An uncaught exception through SDK code is stored, then delivered as the crash event at the next initialize. */
package net.almenex.renderer

import adserver.AdServerStandIn
import android.content.Context
import net.almenex.renderer.logging.MNetLogListener
import net.almenex.renderer.logging.MNetLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    @Test
    fun crashIsStoredAndSentAtNextInitialize() {
        val server = AdServerStandIn().apply { setStatus(500) }
        assertEquals("Config fetch failed", TestHost.startAndInit(server = server).second)
        Thread { MNetInitConfiguration.builder("") }.apply { start(); join() } // dies in SDK code
        val appOwn = IllegalStateException("app's own").apply { stackTrace = arrayOf(StackTraceElement("com.app.Main", "run", null, 1)) }
        Thread { throw appOwn }.apply { start(); join() } // no SDK frame: not kept
        val store = TestHost.app.getSharedPreferences("mnet_crash_store", Context.MODE_PRIVATE)
        assertEquals("cid must not be blank", store.getString("errmsg", null))

        val lines = java.util.Collections.synchronizedList(ArrayList<String>())
        MNetLogger.listener = object : MNetLogListener {
            override fun onLog(level: String, tag: String, message: String) { lines += message }
        }
        server.setStatus(0)
        assertEquals("ready", TestHost.startAndInit(server = server).second)
        MNetLogger.listener = null
        assertTrue(store.all.isEmpty())
        // Sent before the config arrives, so at the built-in rate (one in 10) to the built-in endpoint.
        assertTrue(lines.any { it == "mobevents/crash: sampled out (lper=10)" || it.startsWith("mobevents/crash → ") })
        server.stop()
    }
}
