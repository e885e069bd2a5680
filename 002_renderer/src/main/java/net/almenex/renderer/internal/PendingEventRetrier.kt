/*
 * Retries queued log events that are still young enough and have had fewer than five attempts. It
 * reports any dropped events as one error event before resending the rest. An event whose send
 * result asks for it to be kept is appended to the queue again with its attempt count raised.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger

internal suspend fun EventLogger.retryPendingEvents() {
    val pending = eventQueue.readAll() ?: return
    val now = System.currentTimeMillis()

    // An event passes only if it is younger than ttlMs and has fewer than 5 attempts, so
    // one with attempts 5 is dropped however recent it is.
    val eligible = pending.filter { event ->
        (now - event.timestamp) < retryPolicy.ttlMs && event.attempts < 5
    }

    val dropped = pending.size - eligible.size
    if (dropped > 0) {
        MNetLogger.d("EventLogger", "Dropped $dropped expired/exhausted pending log events")
        // An event that is both expired and exhausted counts as expired here, because
        // dropped_exhausted is whatever remains of dropped.
        val expiredCount = pending.count { (now - it.timestamp) >= retryPolicy.ttlMs }
        logMobEvent(
            eventType = "error",
            eventData = mapOf<String, Any>(
                "errmsg" to "pending_events_dropped",
                "where" to "MNetEventLogger.retryPendingEvents",
                "dropped_total" to dropped,
                "dropped_expired" to expiredCount,
                "dropped_exhausted" to (dropped - expiredCount),
            )
        )
    }

    // Drops are reported before this return, so they are logged even when nothing is left to
    // retry.
    if (eligible.isEmpty()) return

    MNetLogger.i("EventLogger", "Retrying ${eligible.size} pending log events")

    for (event in eligible) {
        // Events that should be kept are queued again with one more attempt
        if (httpFetcher.fire(event.url) == StoreResult.PERSIST) {
            eventQueue.append(event.copy(attempts = event.attempts + 1))
        }
    }
}
