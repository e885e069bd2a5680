/*
 * Reloads stored pending impressions from the tracker's callback, drops any that are too old or
 * already tried five times, keeps at most fifty, and passes each remaining URL back through the
 * tracker's cache. Any entry the cache still answers with PERSIST is appended again with its
 * attempt count raised by one.
 */
package net.almenex.renderer.internal

import net.almenex.renderer.logging.MNetLogger

internal class PendingImpressionRetry(private val tracker: ImpressionTracker) {
    suspend fun run() {
        val all = tracker.callback.readAll() ?: return
        val now = System.currentTimeMillis()
        val valid = all.filter { now - it.timestamp < tracker.policy.ttlMs && it.attempts < 5 }
        // takeLast keeps the tail, so with 70 valid entries the first 20 in read order are
        // dropped.
        val capped = valid.takeLast(50)
        val droppedExpired = all.size - valid.size
        val droppedCap = valid.size - capped.size
        if (droppedExpired > 0) MNetLogger.d("ImpressionTracker", "Dropped $droppedExpired expired/exhausted pending impressions")
        if (droppedCap > 0) MNetLogger.d("ImpressionTracker", "Dropped $droppedCap oldest pending impressions (cap=50)")
        if (capped.isEmpty()) return
        MNetLogger.i("ImpressionTracker", "Retrying ${capped.size} pending impressions")
        capped.forEach { pending ->
            if (tracker.cache.fire(pending.url) == StoreResult.PERSIST)
                tracker.callback.append(PendingImpression(timestamp = pending.timestamp, url = pending.url, attempts = pending.attempts + 1))
        }
    }
}
