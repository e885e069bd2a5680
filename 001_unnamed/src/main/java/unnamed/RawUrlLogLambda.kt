/*
 * Logs the raw URL at debug level, then hands it to the EventLogger to persist.
 */
package unnamed

import net.almenex.renderer.logging.MNetLogger

class RawUrlLogLambda(private val url: String, private val dispatcher: EventLogger) {
    suspend operator fun invoke() {
        MNetLogger.d("EventLogger", "raw URL \u2192 ${url}")
        dispatcher.persistEvent(url)
    }
}
