/*
 * Loads the advertising ID info on the IO dispatcher, logs it and caches it in a volatile field,
 * so later calls return the cached value without switching dispatchers.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almenex.renderer.logging.MNetLogger

class AdvertisingIdProvider(
    val context: Context,
) {
    @Volatile
    private var cached: AdvertisingIdInfo? = null

    suspend fun getAdvertisingId(): AdvertisingIdInfo {
        cached?.let { return it }
        return withContext(Dispatchers.IO) {
            AdvertisingIdLoader(context)
        }.also {
            cached = it
            MNetLogger.d(TAG, "IFA=${it.advertisingId} LAT=${it.isLimitAdTrackingEnabled}")
        }
    }

    private companion object {
        const val TAG = "AdvertisingIdProvider"
    }
}
