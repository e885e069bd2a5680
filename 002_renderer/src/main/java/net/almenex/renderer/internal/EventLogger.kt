/*
 * Turns telemetry events into tracking URLs and sends raw tracking URLs, all on a background
 * scope. Mobile and ad events each pass a one-in-lper sampling roll. They then merge app identity
 * fields with event data into a parameter map that TrackingUrlBuilder turns into an HttpUrl. If
 * the build fails, the error is logged and the event dropped. In loggerScope, sendRequest
 * adds the consent parameters and passes the URL to persistence.appendUserId. Raw URLs go through
 * httpFetcher, and those whose result is PERSIST are appended to eventQueue.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.random.Random
import net.almenex.renderer.logging.MNetLogger
import okhttp3.HttpUrl

internal class EventLogger(
    private val appInfo: AppInfo,
    private val consentProvider: QueryParamProvider,
    private val configProvider: () -> RendererConfig?,
    val httpFetcher: BeaconClient,
    private val persistence: ConsentGate,
    val eventQueue: PendingEventStore<PendingLogEvent>
) {
    val retryPolicy: BeaconRetryPolicy = BeaconRetryPolicy.SHORT

    /**
     * SupervisorJob keeps one failed beacon coroutine from cancelling the scope and its other
     * launches. Uncaught exceptions from launched coroutines go to the attached handler, and
     * Dispatchers.IO keeps the network work off the caller's thread.
     */
    val loggerScope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            LoggingExceptionHandler(CoroutineExceptionHandler.Key, "MNetEventLogger")
    )

    // ── Mobile events ────────────────────────────────────────────────────────

    fun logMobEvent(
        eventType: String,
        eventData: Map<String, Any>
    ) {
        val config = configProvider()
        // Falls back to 10 when the config, its mobevents entry or the rate is missing, so about
        // one event in ten is kept.
        val lper = config?.logs?.get("mobevents")?.samplingRate ?: 10
        // lper <= 0 drops every event; otherwise one event in lper is kept
        val keep = if (lper <= 0) {
            false
        } else {
            // nextInt(lper) yields 0 through lper-1, so only roll 0 keeps the event. With lper 4,
            // rolls 1 to 3 drop it and roll 0 keeps it, about a quarter of events.
            val roll = Random.nextInt(lper)
            val sampledIn = roll == 0
            if (!sampledIn) {
                MNetLogger.d("SamplingGate", "Sampled out (lper=$lper, roll=$roll)")
            }
            sampledIn
        }
        if (!keep) {
            MNetLogger.d(TAG, "mobevents/$eventType: sampled out (lper=$lper)")
            return
        }
        // Config is read again here, and a missing or blank loggingEndpoint falls back to
        // MOBILE_EVENTS_ENDPOINT.
        val endpoint = configProvider()?.loggingEndpoint?.takeIf { it.isNotBlank() } ?: MOBILE_EVENTS_ENDPOINT
        val allParams = buildMap {
            put("cid", appInfo.appId)
            put("dn", appInfo.packageName)
            put("cc", appInfo.countryCode)
            put("svr", appInfo.sdkVersion)
            put("itype", "PPR")
            put("ftime", System.currentTimeMillis().toString())
            putAll(eventData)
            // Put after eventData, so a caller-supplied evttyp or lper cannot replace the event
            // type or the sampling rate that was applied.
            put("evttyp", eventType)
            put("lper", lper)
        }
        val url = try {
            TrackingUrlBuilder.buildTrackingUrl(
                baseUrl = endpoint,
                eventType = "mobevents",
                values = allParams
            )
        } catch (e: Exception) {
            MNetLogger.e(TAG, "mobevents/$eventType: failed to build URL: ${e.message}")
            null
        }
        if (url != null) {
            // Returns at once; the URL is completed and sent in the background.
            loggerScope.launch { sendBeacon(url, eventType) }
        }
    }

    // ── Ad events ────────────────────────────────────────────────────────────

    fun logAdEvent(
        event: RenderEvent,
        context: RenderContext,
        extra: Map<String, Any?>
    ) {
        val eventName = event.name
        val config = configProvider()
        val eventConfig = config?.logs?.get(eventName)
        // Ad events with no log entry for event.name are never sent. Unlike mobevents, there is no
        // default rate.
        if (eventConfig == null) {
            MNetLogger.d(TAG, "${event.label}: no log config for $eventName, skipping")
            return
        }
        val lper = eventConfig.samplingRate
        // lper <= 0 drops every event; otherwise one event in lper is kept
        val keep = if (lper <= 0) {
            false
        } else {
            val roll = Random.nextInt(lper)
            val sampledIn = roll == 0
            if (!sampledIn) {
                MNetLogger.d("SamplingGate", "Sampled out (lper=$lper, roll=$roll)")
            }
            sampledIn
        }
        if (!keep) {
            MNetLogger.d(TAG, "${event.label}: sampled out (lper=${eventConfig.samplingRate})")
            return
        }
        // extra is merged last, so caller values with the same keys replace the context fields.
        val allExtra = buildMap {
            put("crid", context.crid)
            put("sz", context.sz)
            put("bdp", context.bdp)
            put("placement", context.placement)
            put("format", context.format)
            put("req_tid", context.reqTid)
            putAll(extra)
        }
        // Config is fetched a second time, so the endpoint and the log entry are checked against
        // whatever configProvider returns now. With no endpoint the event is dropped, since this
        // path has no fallback.
        val endpointConfig = configProvider()
        val endpoint = endpointConfig?.loggingEndpoint
        if (endpointConfig == null || endpoint == null || endpoint.isBlank()) {
            MNetLogger.d(TAG, "${event.label}: no logging endpoint, skipping")
            return
        }
        if (endpointConfig.logs?.get(eventName) == null) {
            MNetLogger.d(TAG, "${event.label}: no log config for $eventName, skipping")
            return
        }
        // No evttyp is added here; the event kind travels as telemetryType through event.label.
        // lper is put last so extras cannot replace it.
        val allParams = buildMap {
            put("cid", appInfo.appId)
            put("dn", appInfo.packageName)
            put("cc", appInfo.countryCode)
            put("svr", appInfo.sdkVersion)
            put("itype", "PPR")
            put("ftime", System.currentTimeMillis().toString())
            putAll(allExtra)
            put("lper", lper)
        }
        val url = try {
            TrackingUrlBuilder.buildTrackingUrl(
                baseUrl = endpoint,
                eventType = event.label,
                values = allParams
            )
        } catch (e: Exception) {
            MNetLogger.e(TAG, "${event.label}: failed to build URL: ${e.message}")
            null
        }
        if (url == null) return
        loggerScope.launch { SendAdEventLambda(this@EventLogger, url, event).run() }
    }

    // ── Public utilities ──────────────────────────────────────────────────────

    fun sendAll(urls: List<String>) {
        // Blank entries are skipped. Each remaining URL gets its own coroutine, so one failure
        // does not stop the rest, and the call returns before any URL is sent.
        urls.filter { it.isNotBlank() }.forEach { url ->
            loggerScope.launch { persist(url) }
        }
    }

    /**
     * Appends the consent parameters to [url] and dispatches it.
     */
    suspend fun sendRequest(url: HttpUrl): HttpUrl {
        val params = consentProvider.collectConsentParams()
        val urlWithExtras = url.newBuilder().apply {
            // Null consent values are left out rather than sent as text; all others are added
            // through toString.
            params.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) }
        }.build()
        return persistence.appendUserId(urlWithExtras)
    }

    /**
     * Fires [url] and stores it as a [PendingLogEvent] when the result asks for it to be persisted.
     */
    suspend fun persist(url: String) {
        if (httpFetcher.fire(url) != StoreResult.PERSIST) return
        // Only a PERSIST result reaches this line. The URL is stored with 0 attempts and the
        // current time in milliseconds.
        eventQueue.append(PendingLogEvent(attempts = 0, timestamp = System.currentTimeMillis(), url = url))
    }

    private companion object {
        const val TAG = "EventLogger"
        const val MOBILE_EVENTS_ENDPOINT = "https://telemetry.example/log"
    }
}
