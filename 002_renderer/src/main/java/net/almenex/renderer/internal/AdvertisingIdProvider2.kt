/*
 * Fetches the device advertising ID data, running the query on the IO dispatcher the first time
 * and keeping it in memory, so later calls on the same instance return at once.
 */
package net.almenex.renderer.internal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almenex.renderer.logging.MNetLogger

/**
 * Coroutine-based fetcher for the device's advertising identifier.
 * The result is cached in memory so repeated calls return instantly.
 */
internal class AdvertisingIdProvider2(val context: Context) {

    /**
     * Volatile so a value stored by one call is seen by callers on other threads; null means no
     * fetch has finished yet.
     */
    @Volatile
    private var cachedInfo: AdIdData? = null

    /**
     * Returns the advertising ID data, fetching it on [Dispatchers.IO] on the
     * first call and serving it from the cache on subsequent calls.
     */
    suspend fun fetchAdvertisingId(): AdIdData {
        cachedInfo?.let { return it }
        val info = withContext(Dispatchers.IO) {
            AdvertisingIdProvider.fetch(this@AdvertisingIdProvider2)
        }
        cachedInfo = info
        MNetLogger.d(
            "AdvertisingIdProvider",
            "IFA=${info.advertisingId} LAT=${info.isLimitAdTrackingEnabled}"
        )
        return info
    }
}
