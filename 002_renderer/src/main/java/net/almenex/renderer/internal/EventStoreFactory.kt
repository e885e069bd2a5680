/*
 * Builds the two disk-backed event queues and the EventLogger that uses one of them. Each
 * PendingEventStore gets a file and a pair of functions that turn one record into a single
 * pipe-separated line and back. The logger also gets an HTTP client whose state is reset whenever
 * the consent watcher reports a change.
 */
package net.almenex.renderer.internal

import android.content.Context
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Factories for the pending event stores and the event logger.
 */
internal object EventStoreFactory {

    private fun serializePendingImpression(impression: PendingImpression): String =
        "${impression.timestamp}|${impression.attempts}|${impression.url}"

    private fun deserializePendingImpression(line: String): PendingImpression? {
        // limit = 3 keeps any '|' inside the URL, so 42|2|abc|def gives timestamp 42, attempts 2
        // and url abc|def. A two-field line such as 42|abc is read as a timestamp and URL with
        // attempts 0, and a bad number in either slot makes the function return null.
        val parts = line.split("|", limit = 3)
        return when {
            parts.size == 3 -> {
                val timestamp = parts[0].toLongOrNull() ?: return null
                val attempts = parts[1].toIntOrNull() ?: return null
                val url = parts[2]
                PendingImpression(attempts = attempts, timestamp = timestamp, url = url)
            }
            parts.size == 2 -> {
                // no attempts field
                val timestamp = parts[0].toLongOrNull() ?: return null
                val url = parts[1]
                PendingImpression(attempts = 0, timestamp = timestamp, url = url)
            }
            else -> null
        }
    }

    private fun serializePendingLogEvent(event: PendingLogEvent): String {
        // Format: timestamp|attempts|url
        return "${event.timestamp}|${event.attempts}|${event.url}"
    }

    private fun deserializePendingLogEvent(line: String): PendingLogEvent? {
        val parts = line.split("|", limit = 3)
        // Unlike impressions, log events accept only the three-field form, so any other shape or
        // an unparsable number gives null.
        if (parts.size != 3) return null
        val timestamp = parts[0].toLongOrNull() ?: return null
        val attempts = parts[1].toIntOrNull() ?: return null
        val url = parts[2]
        return PendingLogEvent(attempts = attempts, timestamp = timestamp, url = url)
    }

    /**
     * Consent-change callback: resets the client's state and blocks until done.
     */
    private fun ConsentGate.runSync() {
        // runBlocking holds the thread that delivers the consent change until the reset has
        // finished.
        runBlocking { ResetStateCoroutine(this@runSync).run() }
    }

    /**
     * This is passed below as a bound reference, so each settings request reads the manager's
     * config at that moment rather than a snapshot.
     */
    private fun AdConfigManager.getSettings() = config

    /**
     * Creates the [ImpressionTracker] backed by the pending impressions file.
     */
    fun createPendingImpressionStore(context: Context): ImpressionTracker =
        ImpressionTracker(
            PendingEventStore(
                File(context.filesDir, "mnet_pending_impressions.jsonl"),
                ::serializePendingImpression,
                ::deserializePendingImpression,
            ),
        )

    /**
     * Creates the [EventLogger] with its pending event store, HTTP client and consent watcher.
     */
    fun createAdSessionStore(
        context: Context,
        appId: String,
        sdkVersion: String,
        configManager: AdConfigManager,
        consentFlag: Boolean?,
    ): EventLogger {
        val ids = AdvertisingIdProvider2(context)
        // Log events go to the cache directory, which the system may clear, while pending
        // impressions live in filesDir.
        val pendingLogEventStore =
            PendingEventStore(
                File(context.cacheDir, "pending_log_events.jsonl"),
                ::serializePendingLogEvent,
                ::deserializePendingLogEvent,
            )

        val consentStore = GppConsentStore(context, consentFlag)
        val httpClient = ConsentGate(ids, consentStore)
        val consentWatcher = ConsentChangeWatcher(
            context,
            { httpClient.runSync() },
        )
        consentWatcher.prefs.registerOnSharedPreferenceChangeListener(consentWatcher.listener)
        // Holding the watcher in pending keeps it reachable after this method returns, because
        // SharedPreferences keeps registered listeners only through weak references.
        synchronized(SdkInitController.registry) {
            SdkInitController.registry.add(consentWatcher)
        }
        return EventLogger(
            appInfo = AppInfo(context, appId, sdkVersion),
            consentProvider = QueryParamProvider(context, ids, consentFlag),
            configProvider = { configManager.getSettings() },
            httpFetcher = BeaconClient(),
            persistence = httpClient,
            eventQueue = pendingLogEventStore,
        )
    }
}
