/*
 * Passes one render event's URL to EventLogger.sendRequest, logs the event name with the returned
 * value, then persists that value as a string.
 */
package unnamed

import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

class TrackingUrlLogger(
    private val repository: EventLogger,
    private val event: RenderEventType,
    private val url: HttpUrl,
) {
    suspend fun run() {
        val url = repository.sendRequest(this.url)
        MNetLogger.i("EventLogger", "${event.eventName} → $url")
        repository.persistEvent(url.toString())
    }
}
