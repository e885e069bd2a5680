/* With MNetLogger.listener set, the SDK's D/I/E lines go to it and none to Logcat; unset, Logcat gets them. */
package net.almenex.renderer

import adserver.AdServerStandIn
import net.almenex.renderer.logging.MNetLogListener
import net.almenex.renderer.logging.MNetLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MNetLoggerTest {
    @Test
    fun listenerTakesSdkLinesInsteadOfLogcat() {
        // Synchronized because onLog can be called from the SDK's worker threads while the test
        // reads the list; the copy below is taken under the list's own lock.
        val lines = java.util.Collections.synchronizedList(ArrayList<Triple<String, String, String>>())
        MNetLogger.listener = object : MNetLogListener {
            override fun onLog(level: String, tag: String, message: String) { lines += Triple(level, tag, message) }
        }
        // Clearing first means Logcat holds only what this run writes.
        ShadowLog.clear()
        val server = AdServerStandIn().apply { setStatus(500) }
        assertEquals("Config fetch failed", TestHost.startAndInit(server = server).second)
        val snapshot = synchronized(lines) { lines.toList() }
        assertEquals(setOf("D", "I", "E"), snapshot.map { it.first }.toSet())
        assertTrue(snapshot.contains(Triple("E", "MNetSDK", "Init failed: Config fetch failed")))
        val tags = snapshot.map { it.second }.toSet()
        // No tag the listener received may appear in Logcat, so the listener takes SDK lines
        // instead of duplicating them.
        assertTrue(ShadowLog.getLogs().none { it.tag in tags })

        // With the listener cleared, the warning about calling setSubjectToCOPPA after initialize
        // goes back to Logcat under MNetSDK.
        MNetLogger.listener = null
        MNetSDK.setSubjectToCOPPA(true)
        assertTrue(ShadowLog.getLogsForTag("MNetSDK").any { "called AFTER initialize" in it.msg })
        server.stop()
    }
}
