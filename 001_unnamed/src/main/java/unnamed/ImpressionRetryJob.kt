/*
 * Resends stored pending impressions. It drops impressions older than the policy's maxAge or with
 * five or more attempts, then keeps the last 50 in stored order and sends each through the beacon
 * client. A send that returns PERSIST appends a new record with the attempt count raised by one.
 */
package unnamed

import net.almenex.renderer.logging.MNetLogger

internal class ImpressionRetryJob(private val tracker: ImpressionTracker2) {
    suspend fun retryPending() {
        val store = tracker.eventSink ?: return
        val events = store.readEvents() ?: return

        val now = System.currentTimeMillis()
        // For example, with a maxAge of 60000, an impression stored 70000 ms ago is dropped, and
        // so is one with 5 attempts.
        val alive = events.filter { p ->
            now - p.timestamp < tracker.retryPolicy.maxAge && p.attempts < 5
        }
        // Keep at most the 50 newest pending impressions
        val valid = alive.takeLast(50)

        val trimmed = events.size - alive.size
        val capCount = alive.size - valid.size
        if (trimmed > 0) {
            MNetLogger.d(TAG, "Dropped $trimmed expired/exhausted pending impressions")
        }
        if (capCount > 0) {
            MNetLogger.d(TAG, "Dropped $capCount oldest pending impressions (cap=50)")
        }
        if (valid.isEmpty()) return

        MNetLogger.i(TAG, "Retrying ${valid.size} pending impressions")
        for (p in valid) {
            if (tracker.beaconClient.send(p.url) == SendResult.PERSIST) {
                // The original timestamp is kept, so repeated retries still expire by age.
                store.appendEvent(
                    PendingImpression(
                        url = p.url,
                        timestamp = p.timestamp,
                        attempts = p.attempts + 1,
                    ),
                )
            }
        }
    }

    private companion object {
        const val TAG = "ImpressionTracker"
    }
}
