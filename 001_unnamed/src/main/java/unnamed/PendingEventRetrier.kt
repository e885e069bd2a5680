package unnamed

import net.almenex.renderer.logging.MNetLogger

/**
 * Retries persisted events from disk.
 *
 * Reads pending events, prunes expired/exhausted ones, and resends the
 * remainder via the logger's beacon client, persisting events that should retry later.
 */
internal class PendingEventRetrier(private val logger: EventLogger) {

  /**
   * Does nothing when there is no store or no events can be read.
   */
  suspend fun retry() {
    val store = logger.eventStore ?: return
    val pending = store.readEvents() ?: return
    val now = System.currentTimeMillis()
    val retryPolicy = logger.retryPolicy

    // Prune expired / exhausted events
    val kept = pending.filter { event ->
      now - event.timestamp < retryPolicy.maxAgeMillis &&
          event.attempts < 5
    }
    // Events are kept only if they are younger than maxAgeMillis and have fewer than 5 attempts.
    val totalDropped = pending.size - kept.size
    if (totalDropped > 0) {
      MNetLogger.d("EventLogger", "Dropped $totalDropped expired/exhausted pending log events")
      // Report how many events were dropped and why.
      val expired = pending.count { now - it.timestamp >= retryPolicy.maxAgeMillis }
      // Events that are both expired and exhausted count as expired. Example: 4 dropped with 3
      // expired reports 1 exhausted.
      logger.logEvent("error", mapOf(
        "errmsg" to "pending_events_dropped",
        "where" to "MNetEventLogger.retryPendingEvents",
        "dropped_total" to totalDropped,
        "dropped_expired" to expired,
        "dropped_exhausted" to (totalDropped - expired),
      ))
    }
    if (kept.isEmpty()) return

    MNetLogger.i("EventLogger", "Retrying ${kept.size} pending log events")

    for (event in kept) {
      val result = logger.beaconClient.send(event.url)
      if (result == SendResult.PERSIST) {
        // Stored again with one more attempt, so an event is dropped on the retry after its fifth.
        store.appendEvent(event.copy(attempts = event.attempts + 1))
      }
      // Any other result drops the event.
    }
  }
}
