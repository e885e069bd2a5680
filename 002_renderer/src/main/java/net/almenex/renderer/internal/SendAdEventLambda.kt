/*
 * Sends one ad event: the URL goes through the resolver's sendRequest, and the result is logged
 * under the event's name.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

/**
 * Sends a single ad event: resolves [url] through [resolver], logs the resolved URL
 * and hands it back to [resolver] to persist.
 */
internal class SendAdEventLambda(
    private val resolver: EventLogger,
    private val url: HttpUrl,
    private val adContext: RenderEvent,
) {

    /** Resolves the event URL, logs it and persists it. */
    suspend fun run() {
        val resolved = resolver.sendRequest(url)
        MNetLogger.i("EventLogger", "${adContext.name} → $resolved")
        // The same resolver that produced the result receives its string form to persist.
        resolver.persist(resolved.toString())
    }
}
