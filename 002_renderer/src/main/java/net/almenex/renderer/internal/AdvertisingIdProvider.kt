/*
 * Reads the device advertising ID through Google Play services and reduces it to an AdIdData pair.
 * A failed lookup is logged and sent to the fallback handler, and is then treated as
 * limit-ad-tracking on.
 */
package net.almenex.renderer.internal

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import net.almenex.renderer.logging.MNetLogger

internal object AdvertisingIdProvider {

    fun fetch(provider: AdvertisingIdProvider2): AdIdData {
        val adInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(provider.context)
        } catch (e: Exception) {
            MNetLogger.d("AdvertisingIdProvider", "Failed to get advertising ID: ${e.message}")
            // runCatching stops a failing fallback handler from escaping, so fetch still returns a
            // value.
            runCatching {
                CoroutineHandlers.fallbackHandler?.invoke(e, "AdvertisingIdProvider.get")
            }
            null
        }

        // A failed lookup (null info) counts as tracking limited.
        val isLimitAdTracking = adInfo?.isLimitAdTrackingEnabled ?: true
        // The real id is kept only when tracking is not limited; a null id or limited tracking
        // yields the fixed constant below.
        val advertisingId = adInfo?.id?.takeUnless {
            adInfo.isLimitAdTrackingEnabled
        } ?: "00000000-0000-0000-0000-000000000000"

        return AdIdData(
            advertisingId = advertisingId,
            isLimitAdTrackingEnabled = isLimitAdTracking
        )
    }
}
