/*
 * Looks up the advertising ID through Play services and turns it into an AdIdData holding the ID
 * and an opted-out flag.
 */
package unnamed

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import net.almenex.renderer.logging.MNetLogger

internal class AdvertisingIdFetcher(
    private val holder: AdvertisingIdProvider,
) {
    fun fetch(): AdIdData {
        @Suppress("TooGenericExceptionCaught")
        val info: AdvertisingIdClient.Info? = try {
            AdvertisingIdClient.getAdvertisingIdInfo(holder.context)
        } catch (e: Exception) {
            MNetLogger.d("AdvertisingIdProvider", "Failed to get advertising ID: ${e.message}")
            // The report is wrapped so that a throwing callback cannot escape fetch.
            runCatching { CallbackHolder.reportCallback?.invoke(e, "AdvertisingIdProvider.get") }
            null
        }

        // A failed lookup leaves info null, which counts as opted out.
        val optedOut = info?.isLimitAdTrackingEnabled ?: true
        // Opted-out or missing IDs fall back to the all-zeros ID.
        val adId = (if (optedOut) null else info?.id) ?: "00000000-0000-0000-0000-000000000000"
        return AdIdData(adId, optedOut)
    }
}
