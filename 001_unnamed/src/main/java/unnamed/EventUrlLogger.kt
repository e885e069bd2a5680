/*
 * Sends one event URL through EventLogger, logs the event name with the URL the logger returns,
 * then persists that URL as a string.
 */
package unnamed

import net.almenex.renderer.logging.MNetLogger

import okhttp3.HttpUrl

class EventUrlLogger(
    private val logger: EventLogger,
    private val url: HttpUrl,
    private val eventName: String,
) {
    suspend fun logUrl() {
        val fullUrl = logger.sendRequest(url)
        MNetLogger.i(TAG, "$EVENT_PREFIX$eventName → $fullUrl")
        logger.persistEvent(fullUrl.toString())
    }

    private companion object {
        const val TAG = "EventLogger"
        const val EVENT_PREFIX = "renenggevents/"
    }
}
