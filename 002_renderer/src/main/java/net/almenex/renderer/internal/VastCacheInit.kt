/*
 * Runs SDK start-up in a fixed order. It sweeps leftover files from the vast_media cache directory
 * and builds the config manager, tracker and event logger through the controller's factories. It
 * then installs a crash reporter, sends any pending crash, points CoroutineHandlers' hooks at it,
 * fetches the config, and posts completion to the controller's main handler. A failed sweep is
 * only logged and does not stop start-up.
 */
package net.almenex.renderer.internal

import android.content.Context
import java.io.File
import net.almenex.renderer.logging.MNetLogger

internal class VastCacheInit(
    private val context: Context,
    private val controller: SdkInitController,
    private val cacheKey: String?,
    private val adUnitId: String,
    private val placement: String
) {
    suspend fun run() {
        try {
            val cd = context.cacheDir
            val mediaDir = File(cd, "vast_media")
            // listFiles gives null when the directory is missing or unreadable, which skips the
            // sweep. count tallies only successful deletes, so 3 of 4 can be reported.
            mediaDir.listFiles()?.let { files ->
                val deleted = files.count { it.delete() }
                if (files.isNotEmpty()) MNetLogger.i("VastCache", "Swept $deleted/${files.size} leftover media files")
            }
        } catch (e: Throwable) { MNetLogger.e("VastCache", "Sweep failed: ${e.message}") }

        val config = controller.configManagerFactory(context, cacheKey)
        val tracker = controller.impressionTrackerFactory(context)
        val logger = controller.eventLoggerFactory(context, adUnitId, placement, config, controller.active)
        val crash = CrashReporter(context, logger)
        crash.install()
        // The pending crash is delivered after install, so the reporter is fully set up before it
        // sends anything.
        crash.deliverPendingCrash()
        CoroutineHandlers.exceptionHandler = { s: String, e: Throwable -> reportCrash(crash, s, e) }
        CoroutineHandlers.fallbackHandler = { e: Throwable, s: String -> reportError(crash, e, s) }

        val outcome = config.fetchConfig(adUnitId, placement)
        // completeInit runs on the thread of controller.mainHandler, not in this coroutine.
        controller.mainHandler.post { initialize(controller, context, adUnitId, config, tracker, logger, crash, outcome) }
    }

    companion object {
        fun reportCrash(reporter: CrashReporter, s: String, e: Throwable) {
            // Only exceptions the reporter classifies as renderer crashes are logged, with the
            // message cut to 500 characters.
            if (reporter.isRendererCrash(e)) reporter.analytics.logMobEvent("crash", mapOf(
                "errmsg" to (e.message ?: "Unknown error").take(500),
                "errstck" to reporter.trimStack(e.stackTraceToString())
            ))
        }

        fun reportError(reporter: CrashReporter, e: Throwable, s: String) {
            // Every reported error is logged, tagged with the place it came from.
            reporter.analytics.logMobEvent("error", mapOf(
                "errmsg" to (e.message ?: "Unknown error").take(500),
                "errstck" to reporter.trimStack(e.stackTraceToString()),
                "where" to s
            ))
        }

        fun initialize(controller: SdkInitController, context: Context, adUnitId: String, config: AdConfigManager, tracker: ImpressionTracker, logger: EventLogger, crash: CrashReporter, outcome: RefreshOutcome) {
            val registry = SdkInitController.registry
            controller.completeInit(context, adUnitId, config, tracker, logger, crash, outcome)
        }
    }
}
