/*
 * Captures uncaught exceptions that involve renderer classes and reports them in a later session.
 * install chains a handler onto the process default. On a crash that handler tests the cause chain
 * with isRendererCrash, shortens the trace with trimStack, and writes the message and stack into a
 * private preferences store. On a later run, deliverPendingCrash reads those entries, clears the
 * store, and passes them to EventLogger.logMobEvent under the crash event name. The store is the
 * only state shared between the crashing session and the delivering one.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.content.SharedPreferences
import net.almenex.renderer.logging.MNetLogger

/**
 * Lightweight crash capture for the renderer. Persists the exception to [SharedPreferences] from
 * [Thread.UncaughtExceptionHandler], then delivers it via [EventLogger] in a later session.
 */
internal class CrashReporter(context: Context, val analytics: EventLogger) {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("mnet_crash_store", Context.MODE_PRIVATE)
    val packageName = "net.almenex.renderer"

    /** Installs a handler that wraps the current default handler. */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Stops handlers from stacking when install is called more than once in one process.
        if (previous is ChainedExceptionHandler) {
            MNetLogger.d("CrashReporter", "handler already installed")
            return
        }

        Thread.setDefaultUncaughtExceptionHandler(
            ChainedExceptionHandler(previous) { _, throwable ->
                try {
                    // Include exceptions with our code anywhere in the cause chain, not just the top frame.
                    if (isRendererCrash(throwable)) {
                        // commit writes synchronously, so the entry reaches disk before the
                        // handler returns. The message is cut to 500 characters.
                        prefs.edit()
                            .putString(KEY_MESSAGE, throwable.message?.take(500) ?: "Unknown error")
                            .putString(KEY_STACK, trimStack(throwable.stackTraceToString()))
                            .commit()
                    }
                } catch (ignored: Throwable) {
                    // reporting must never throw
                }
            }
        )
    }

    /** Checks every throwable in the cause chain, not just the top of the stack. */
    fun isRendererCrash(throwable: Throwable): Boolean {
        val visited = mutableSetOf<Throwable>()
        var current: Throwable? = throwable
        // visited.add returns false for a throwable already seen, which ends the walk on a cyclic
        // cause chain instead of looping forever.
        while (current != null && visited.add(current)) {
            if (current.stackTrace.any { it.className.startsWith(packageName) }) return true
            current = current.cause
        }
        return false
    }

    /**
     * Keeps the first line plus lines from our own package and cause markers, capped at 20 lines
     * and 2000 characters.
     */
    fun trimStack(stack: String): String {
        val lines = stack.lines()
        if (lines.isEmpty()) return ""
        val header = lines.first()
        val relevant = lines
            .drop(1)
            .filter { it.contains(packageName) || it.trimStart().startsWith("Caused by") || it.trimStart().startsWith("... ") }
        // A 40-line trace with 30 matching lines keeps the header and 19 of those lines. The
        // joined text is then cut at 2000 characters.
        return (listOf(header) + relevant).take(20).joinToString("\n").take(2000)
    }

    fun deliverPendingCrash() {
        val message = prefs.getString(KEY_MESSAGE, null) ?: return
        val stack = prefs.getString(KEY_STACK, null)
        // The store is cleared before logging, so each stored crash is delivered at most once,
        // even if logging fails.
        prefs.edit().clear().apply()
        MNetLogger.i("CrashReporter", "delivering crash from previous session")
        analytics.logMobEvent(KEY_CRASH, buildMap {
            put(KEY_MESSAGE, message)
            stack?.let { put(KEY_STACK, it) }
        })
    }

    private companion object {
        const val KEY_MESSAGE = "errmsg"
        const val KEY_STACK = "errstck"
        const val KEY_CRASH = "crash"
    }
}
