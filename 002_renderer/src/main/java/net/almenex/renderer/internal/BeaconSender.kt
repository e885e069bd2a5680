package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

/**
 * Sends a beacon, logs the response under the event name, then persists its string form.
 */
internal suspend fun EventLogger.sendBeacon(url: HttpUrl, eventName: String) {
    val response = sendRequest(url)
    MNetLogger.i("EventLogger", "mobevents/$eventName → $response")
    persist(response.toString())
}
