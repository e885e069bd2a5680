/*
 * Fires a beacon through the cache and queues a pending impression with zero attempts only when
 * the result is PERSIST.
 */
package net.almenex.renderer.internal

internal suspend fun ImpressionTracker.persistBeacon(url: String) {
    val result = cache.fire(url)
    if (result == StoreResult.PERSIST) {
        callback.append(
            PendingImpression(
                timestamp = System.currentTimeMillis(),
                attempts = 0,
                url = url
            )
        )
    }
}
