package unnamed

/**
 * Reports uncaught exceptions via [reportCrash], then delegates to the
 * previously registered handler, if any.
 */
class CrashReportingHandler(
    val previousHandler: Thread.UncaughtExceptionHandler?,
    val reportCrash: (Thread, Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {
    /**
     * Reporting runs first. If reportCrash throws, the previous handler is never called.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        reportCrash(thread, throwable)
        previousHandler?.uncaughtException(thread, throwable)
    }
}
