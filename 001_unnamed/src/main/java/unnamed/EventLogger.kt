/*
 * Turns engagement events and sampled render events into tracking URLs and sends them as beacons
 * on a background coroutine scope. Both logging methods merge query parameters, build the URL with
 * TrackingUrlBuilder, then launch sendRequest, which adds consent values and the ad id, followed
 * by persistEvent, which sends the beacon and, when the result is PERSIST, hands it to the
 * optional store. pingUrls sends ready-made URLs straight to persistEvent, so they get no consent
 * values or ad id. The sampling decision is cached on the RenderContext, so later events for one
 * context are all sent or all skipped together.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.random.Random
import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

internal class EventLogger(
    private val commonFields: SdkClientInfo,
    private val privacyFields: ConsentCollector,
    private val configProvider: () -> RendererConfig?,
    private val beaconClient: BeaconClient,
    private val userAdIdResolver: AdvertisingIdConsentGate,
    private val eventSink: ImpressionStore? = null,
) {
    private val retryPolicy = BeaconRetryPolicy.FIFTEEN_MINUTES
    /**
     * The SupervisorJob keeps one failed send from cancelling the others. Uncaught errors go to
     * the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(tag = "MNetEventLogger"),
    )

    fun logEvent(evttyp: String, extras: Map<String, Any> = emptyMap()) {
        val config = configProvider()
        val baseUrl = config?.loggingEndpoint?.takeIf { it.isNotBlank() }
        // Fall back to the default endpoint rather than dropping the event
            ?: "https://logs.example/log"

        // With Kotlin map `+`, later keys win. extras can therefore replace the common fields, but
        // "evttyp" and "lper" always take the values set here.
        val commonParams = mapOf<String, Any>(
            "cid" to commonFields.cid,
            "dn" to commonFields.packageName,
            "cc" to commonFields.countryCode,
            "sdkver" to commonFields.sdkVersion,
            "itype" to "PPR",
        ) + extras + mapOf(
            "evttyp" to evttyp,
            "lper" to 1,
        )

        // If the URL cannot be built, the event is logged as an error and dropped.
        val url = try {
            TrackingUrlBuilder.buildUrl(baseUrl, "renenggevents", commonParams)
        } catch (e: Exception) {
            MNetLogger.e(TAG, "renenggevents/$evttyp: failed to build URL: ${e.message}")
            null
        }

        if (url != null) {
            // sendRequest and persistEvent run one after the other on the IO dispatcher, so the
            // caller never blocks.
            scope.launch {
                persistEvent(sendRequest(url))
            }
        }
    }

    /** Adds the privacy fields and the user ad id to [url]. */
    suspend fun sendRequest(url: HttpUrl): String {
        // Consent entries with null values are left out, not sent as empty parameters.
        val privacyMap = privacyFields.collectConsent()
        val urlWithParams = url.newBuilder()
        for ((key, value) in privacyMap) {
            if (value != null) {
                urlWithParams.addQueryParameter(key, value.toString())
            }
        }
        return userAdIdResolver.appendUserId(urlWithParams.build())
    }

    suspend fun persistEvent(url: String) {
        val result = beaconClient.send(url)
        val sink = eventSink
        // Keep the beacon for a later retry when the client asks to persist it
        if (result != SendResult.PERSIST || sink == null) return
        // The store only sees beacons the client marked PERSIST, and only when a store was
        // supplied.
        sink.appendEvent(PendingLogEvent(0, System.currentTimeMillis(), url))
    }

    /**
     * Each non-blank URL gets its own coroutine. A failure on one does not stop the rest.
     */
    fun pingUrls(urls: List<String>) {
        for (pingUrl in urls) {
            if (pingUrl.isBlank()) continue
            scope.launch {
                persistEvent(pingUrl)
            }
        }
    }

    fun logSampledEvent(eventType: RenderEventType, ctx: RenderContext, extraParams: Map<String, Any> = emptyMap()) {
        val config = configProvider()
        val eventConfig = config?.logs?.get(eventType.configKey)
        // Event types with no entry under their configKey are never sent.
        if (eventConfig == null) {
            MNetLogger.d(TAG, "${eventType.description}: no log config for ${eventType.configKey}, skipping")
            return
        }

        // Reuse the sampling decision already cached on this context, if any
        val cached = ctx.extraPair
        val shouldLog: Boolean
        val lper: Int
        // A cached pair holds the decision and the rate from the first roll. Later events reuse it
        // even if the config's rate has since changed.
        if (cached != null) {
            shouldLog = cached.first
            lper = cached.second
            if (!shouldLog) {
                MNetLogger.d(TAG, "${eventType.description}: sampled out (cached, lper=$lper)")
                return
            }
        } else {
            // First encounter — roll and cache
            val samplingRate = eventConfig.samplingRate
            // A rate of 0 or 1 always logs. Otherwise nextInt(rate) returns 0..rate-1 and only 0
            // passes, so rate 4 gives a 1-in-4 chance.
            shouldLog = if (samplingRate <= 1) {
                true
            } else {
                val roll = Random.nextInt(samplingRate)
                val passed = roll == 0
                if (!passed) {
                    MNetLogger.d("SamplingGate", "Sampled out (lper=$samplingRate, roll=$roll)")
                }
                passed
            }
            // The decision is cached even when it is negative, so a context that was sampled out
            // stays out.
            ctx.extraPair = shouldLog to eventConfig.samplingRate
            if (!shouldLog) {
                MNetLogger.d(TAG, "${eventType.description}: sampled out (lper=${eventConfig.samplingRate})")
                return
            }
            lper = eventConfig.samplingRate // always include lper in log output
        }

        // Context fields override the common fields, extraParams override both, and lper is added
        // last.
        val commonParams = mapOf<String, Any>(
            "cid" to commonFields.cid,
            "dn" to commonFields.packageName,
            "cc" to commonFields.countryCode,
            "sdkver" to commonFields.sdkVersion,
            "itype" to "PPR",
        ) + mapOf<String, Any>(
            "crid" to ctx.crid,
            "sz" to ctx.size,
            "bdp" to ctx.bdp,
            "placement" to ctx.placement,
            "format" to ctx.format,
        ) + extraParams + mapOf<String, Any>(
            "lper" to lper,
        )

        // Config is read again here. A missing or blank endpoint skips the event, with no fallback
        // URL as in logEvent.
        val currentConfig = configProvider()
        val endpoint = currentConfig?.loggingEndpoint
        val url = if (endpoint.isNullOrBlank()) {
            MNetLogger.d(TAG, "${eventType.description}: no logging endpoint, skipping")
            null
        } else {
            val logConfig = currentConfig?.logs?.get(eventType.configKey)
            if (logConfig == null) {
                MNetLogger.d(TAG, "${eventType.description}: no log config for ${eventType.configKey}, skipping")
                null
            } else {
                try {
                    TrackingUrlBuilder.buildUrl(endpoint, eventType.description, commonParams)
                } catch (e: Exception) {
                    MNetLogger.e(TAG, "${eventType.description}: failed to build URL: ${e.message}")
                    null
                }
            }
        }

        if (url != null) {
            scope.launch {
                persistEvent(sendRequest(url))
            }
        }
    }

    companion object {
        private const val TAG = "EventLogger"
    }
}
