package unnamed

import android.content.Context
import android.content.SharedPreferences
import net.almenex.renderer.logging.MNetLogger

/**
 * Crash reporter for the Renderer.
 *
 * - Installs a wrapping UncaughtExceptionHandler on init
 * - On crash: if any frame in the trace belongs to our package,
 *   persist error + filtered stack to SharedPreferences
 * - On next SDK init: if a stored crash exists, fire a "crash" event for it
 */
internal class CrashReporter(context: Context, private val eventLogger: EventLogger) {

    /**
     * clear() in deliverPendingCrash wipes this whole file, so store nothing else here.
     */
    private val prefs = context.applicationContext.getSharedPreferences("mnet_crash_store", Context.MODE_PRIVATE)

    /**
     * Install the crash handler. Safe to call on every init — guards against double-wrapping.
     * Wraps whatever handler is already installed.
     */
    fun installCrashHandler() {
        val current = Thread.getDefaultUncaughtExceptionHandler()

        // Don't reinstall on repeated inits
        if (current is CrashReportingHandler) {
            MNetLogger.d("CrashReporter", "handler already installed")
            return
        }

        Thread.setDefaultUncaughtExceptionHandler(
            CrashReportingHandler(previousHandler = current, onCrash = ::onUncaughtException)
        )
    }

    private fun onUncaughtException(thread: Thread, throwable: Throwable) {
        // Protect the delegation step — must not throw
        try {
            // Only crashes with a renderer frame somewhere in the cause chain are kept; the
            // message is capped at 500 characters.
            if (isRendererCrash(throwable)) {
                prefs.edit()
                    .putString("errmsg", (throwable.message ?: "Unknown error").take(500))
                    .putString("errstck", filterStackTrace(throwable.stackTraceToString()))
                    .commit()  // synchronous — must persist before process dies
            }
        } catch (_: Throwable) {
            // Never interfere with crash propagation
        }
    }

    /**
     * On next SDK init, deliver any persisted crash as a "crash" event.
     * Clears the store after reading.
     */
    fun deliverPendingCrash() {
        // A stored message marks a pending crash; the stack is optional and may be absent.
        val errmsg = prefs.getString("errmsg", null) ?: return
        val errstck = prefs.getString("errstck", null)

        // Clear before firing — prevents duplicate delivery if process dies mid-log
        prefs.edit().clear().apply()

        MNetLogger.i("CrashReporter", "delivering crash from previous session")

        val data = mutableMapOf("errmsg" to errmsg)
        errstck?.let { data["errstck"] = it }
        eventLogger.logEvent("crash", data)
    }

    private fun isRendererCrash(throwable: Throwable): Boolean {
        // Check the root cause chain too, not just the top exception
        var current: Throwable? = throwable
        // seen.add returns false on a repeated throwable, which ends the walk when a cause chain
        // loops back on itself.
        val seen = mutableSetOf<Throwable>()
        while (current != null && seen.add(current)) {
            if (current.stackTrace.any { it.className.startsWith("net.almenex.renderer") }) return true
            current = current.cause
        }
        return false
    }

    private fun filterStackTrace(stackTrace: String): String {
        val lines = stackTrace.lines()
        if (lines.isEmpty()) return ""

        val exceptionLine = lines.first()
        // Keeps renderer frames plus "Caused by" and "... N more" lines so the cause-chain layout
        // stays readable.
        val rendererFrames = lines.drop(1).filter {
            val trimmed = it.trimStart()
            it.contains("net.almenex.renderer") ||
            trimmed.startsWith("Caused by") ||
            trimmed.startsWith("... ")
        }

        // The header counts toward the 20 lines, so at most 19 frames remain, then the result is
        // cut to 2000 characters.
        return (listOf(exceptionLine) + rendererFrames).take(20).joinToString("\n").take(2000)
    }
}
