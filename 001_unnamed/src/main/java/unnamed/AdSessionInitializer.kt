/*
 * Sets up an ad session: builds the config manager, impression tracker and event logger from the
 * factory, wires crash and error reporting into global hooks, then fetches the ad config and hands
 * the result to the factory on the main thread. The hooks are set before the fetch, so failures
 * during it are already logged.
 */
package unnamed

import android.content.Context

class AdSessionInitializer(
    private val factory: AdLoaderFactory,
    private val context: Context,
    private val adUnitId: String,
    private val adIdentifier: String,
    private val vastUrl: String,
) {
    suspend fun run() {
        val adConfigManager = factory.configManagerFactory(context, adUnitId)
        val impressionRepository = factory.impressionTrackerFactory(context)
        val eventLogger = factory.eventLoggerFactory(context, adIdentifier, vastUrl, adConfigManager, factory.initFlag)
        val crashReporter = CrashReporter(context, eventLogger)
        crashReporter.installCrashHandler()
        crashReporter.deliverPendingCrash()
        // Only throwables the reporter classifies as renderer crashes are logged here, and the
        // where argument is unused; messages are cut to 500 characters, so an 800-character
        // message keeps its first 500.
        ErrorLogHooks.errorCallback = { where, throwable ->
            if (crashReporter.isRendererCrash(throwable)) {
                crashReporter.eventLogger.logEvent(
                    "crash",
                    mapOf(
                        "errmsg" to (throwable.message ?: "Unknown error").take(500),
                        "errstck" to crashReporter.filterStackTrace(throwable.stackTraceToString()),
                    ),
                )
            }
        }
        // Logs every reported throwable with its location; this callback takes the throwable
        // first, the reverse of errorCallback's argument order.
        ErrorLogHooks.reportCallback = { throwable, where ->
            crashReporter.eventLogger.logEvent(
                "error",
                mapOf(
                    "errmsg" to (throwable.message ?: "Unknown error").take(500),
                    "errstck" to crashReporter.filterStackTrace(throwable.stackTraceToString()),
                    "where" to where,
                ),
            )
        }
        val response = adConfigManager.fetchConfig(adIdentifier, vastUrl)
        factory.mainHandler.post {
            // Runs on the main thread after the suspending fetch has returned.
            factory.handleRefreshOutcome(context, adIdentifier, adConfigManager, impressionRepository, eventLogger, crashReporter, response)
        }
    }
}
