/*
 * The host's part for jobs 1, 2, 14 and 15: initialize against the ad-server stand-in and print the
 * outcome of each call. MNetSDK is one singleton per process and a failed initialize lets a later one
 * start over, so the failures run first (kill switch, 500, server down) and the ready run last.
 */
package example

import adserver.AdServerStandIn
import android.content.Context
import android.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetInitializationResult
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.ConsentSnapshot
import net.almenex.renderer.logging.MNetLogListener
import net.almenex.renderer.logging.MNetLogger
import org.robolectric.shadows.ShadowLog

object InitExample {
    fun run(context: Context, server: AdServerStandIn, base: String) {
        // Log routing: while a listener is set the SDK's lines go to it, not to Logcat.
        val lines = java.util.Collections.synchronizedList(ArrayList<String>())
        MNetLogger.listener = object : MNetLogListener {
            override fun onLog(level: String, tag: String, message: String) { lines += "$level/$tag: $message" }
        }
        ShadowLog.clear()

        println("builder(\" \") -> " + runCatching { MNetInitConfiguration.builder(" ") }.exceptionOrNull())

        // Privacy: the host's CMP writes the IAB keys; the app is subject to COPPA before initialize.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPexampleTC")
            .putString("IABUSPrivacy_String", "1YNN").putString("IABGPP_HDR_GppString", "DBABMA~CPexampleTC")
            .putString("IABGPP_GppSID", "2").commit()
        println("ConsentSnapshot.read -> ${ConsentSnapshot.read(context)}")
        MNetSDK.setSubjectToCOPPA(true)
        MNetSDK.setControlsOverride(mapOf("set_before_init" to 1)) // before init: dropped

        server.setKillSwitch(true)
        println("initialize (kill switch on) -> ${init(context, base)}; isReady=${MNetSDK.isReady} isKilled=${MNetSDK.isKilled}")
        server.setKillSwitch(false)
        val telemetry = listOf("otast", "otasz", "otartime", "init")
        awaitMain(5_000) { telemetry.all { e -> server.requestsTo("/log").any { "evttyp=$e&" in it.path } } }
        printEvents(server.requestsTo("/log"))
        val seen = server.requestsTo("/log").size

        server.setStatus(500)
        println("initialize (stand-in answers 500) -> ${init(context, base)}; isReady=${MNetSDK.isReady}")
        server.setStatus(0)
        val down = AdServerStandIn().let { val b = it.start(); it.stop(); b }
        println("initialize (stand-in not running) -> ${init(context, down)}; isReady=${MNetSDK.isReady}")

        // Crash reports: an app thread dies on an SDK frame; the crash is delivered at the next initialize.
        Thread { MNetInitConfiguration.builder("") }.apply { start(); join() }

        // Ready: the listener form and the suspend form called together; the second joins the first.
        val before = server.requests().size
        var suspended: MNetInitializationResult? = null
        var onMain = false
        var outcome: String? = null
        val config = MNetInitConfiguration.builder("example-cid").setOtaBaseUrl(base).build()
        MNetSDK.initialize(context, config, object : MNetInitListener {
            override fun onReady() { onMain = android.os.Looper.myLooper() == android.os.Looper.getMainLooper(); outcome = "ready" }
            override fun onSetupFailed(error: String) { outcome = "failed: $error" }
        })
        CoroutineScope(Dispatchers.Unconfined).launch { suspended = MNetSDK.initialize(context, config) }
        awaitMain { outcome != null && suspended != null }
        println("initialize -> $outcome (on main thread: $onMain), suspend form -> ${suspended?.javaClass?.simpleName}; isReady=${MNetSDK.isReady} isKilled=${MNetSDK.isKilled}")
        server.requests().drop(before).filter { it.path.startsWith("/example-cid") }
            .forEach { println("config request seen by the stand-in: ${it.path}") }
        awaitMain(5_000) { telemetry.dropLast(1).all { e -> server.requestsTo("/log").drop(seen).any { "evttyp=$e&" in it.path } } }
        printEvents(server.requestsTo("/log").drop(seen))
        synchronized(lines) { lines.filter { it.startsWith("I/CrashReporter") || "/EventLogger: mobevents/crash" in it }.forEach { println("SDK log: ${it.take(140)}") } }

        println("initialize (cid other-cid) -> ${init(context, base, "other-cid")}")
        MNetSDK.setSubjectToCOPPA(false)
        val cm = MNetSDK.getServicesOrNull()?.configManager
        val controlsBefore = cm?.resolveConfig("banner", "display", "320x50", null, null)?.controls
        MNetSDK.setControlsOverride(mapOf("render_timeout_ms" to 1234))
        val after = cm?.resolveConfig("banner", "display", "320x50", null, null)?.controls
        println("resolveConfig(banner/display 320x50): render_timeout_ms=${controlsBefore?.get("render_timeout_ms")} (set_before_init kept: ${controlsBefore?.containsKey("set_before_init")}), after setControlsOverride: ${after?.get("render_timeout_ms")}")
        MNetSDK.setControlsOverride(emptyMap())

        MNetLogger.listener = null
        val (byLevel, tags) = synchronized(lines) { lines.groupingBy { it.substringBefore('/') }.eachCount() to lines.map { it.substring(2).substringBefore(':') }.toSet() }
        println("MNetLogListener received $byLevel; Logcat lines from those tags meanwhile: ${ShadowLog.getLogs().count { it.tag in tags }}")
        synchronized(lines) { lines.filter { "setSubjectToCOPPA" in it || it.startsWith("D/AdvertisingIdProvider: Failed") }.distinct().forEach { println("SDK log: $it") } }
        prefs.edit().clear().commit()
    }

    private fun init(context: Context, base: String, cid: String = "example-cid"): String? {
        var outcome: String? = null
        MNetSDK.initialize(context, MNetInitConfiguration.builder(cid).setOtaBaseUrl(base).build(), object : MNetInitListener {
            override fun onReady() { outcome = "ready" }
            override fun onSetupFailed(error: String) { outcome = "failed: $error" }
        })
        awaitMain(15_000) { outcome != null }
        return outcome
    }

    private fun printEvents(requests: List<AdServerStandIn.Request>) {
        val (errors, others) = requests.map { event(it.path) }.partition { it.startsWith("evttyp=error ") }
        others.forEach { println("event log received: $it") }
        if (errors.isNotEmpty()) println("event log received: ${errors.size} x ${errors.first()}")
    }

    /** The event type and the privacy fields of one event-log request. */
    private fun event(path: String): String {
        val q = path.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        return listOf("evttyp", "state", "where", "otast", "otasz", "coppa_enf", "gdpr", "gdpr_str", "usp_str", "gpp_str", "useradid")
            .filter { it in q }.joinToString(" ") { "$it=${q[it]}" } + (if ("useradid" !in q) " (no useradid)" else "")
    }
}
