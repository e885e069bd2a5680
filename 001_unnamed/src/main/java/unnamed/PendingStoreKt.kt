/*
 * Defines the pipe-separated line formats for pending impressions and log events, and builds the
 * stores and loggers that use them. createAdSession wires the ID provider, consent gate,
 * cache-file store and a consent watcher into an EventLogger, so that consent changes trigger a
 * flush.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.runBlocking
import java.io.File

internal fun serializeImpression(it: PendingImpression) = "${it.timestamp}|${it.attempts}|${it.url}"

internal fun parseImpression(s: String): PendingImpression? {
    // With limit 3 the URL keeps any extra pipes, so "1700|2|a|b" parses to timestamp 1700,
    // attempts 2 and url "a|b".
    val p = s.split("|", limit = 3)
    if (p.size == 3) return PendingImpression(
        timestamp = p[0].toLongOrNull() ?: return null,
        attempts = p[1].toIntOrNull() ?: return null,
        url = p[2],
    )
    // Two-field lines such as "1700|url" are read with attempts set to 0.
    if (p.size == 2) return PendingImpression(timestamp = p[0].toLongOrNull() ?: return null, attempts = 0, url = p[1])
    return null
}

internal fun serializeLogEvent(it: PendingLogEvent) = "${it.timestamp}|${it.attempts}|${it.url}"

internal fun parseLogEvent(s: String): PendingLogEvent? {
    val p = s.split("|", limit = 3)
    // Log events have no two-field form, so anything other than three fields is rejected.
    if (p.size != 3) return null
    return PendingLogEvent(
        timestamp = p[0].toLongOrNull() ?: return null,
        attempts = p[1].toIntOrNull() ?: return null,
        url = p[2],
    )
}

internal fun runFlush(gate: AdvertisingIdConsentGate) {
    // The caller's thread blocks until the flush finishes.
    runBlocking {
        gate.flush()
    }
}

internal fun getConfigSection(configManager: ConfigManager) = configManager.config

internal fun createAdSession(
    context: android.content.Context,
    customData: String?,
    appVersion: String?,
    configManager: ConfigManager,
    consentFlag: Boolean?,
): EventLogger {
    val idProvider = AdvertisingIdProvider(context)
    val store = PendingEventStore(
        File(context.cacheDir, "pending_log_events.jsonl"),
        { serializeLogEvent(it) }, { parseLogEvent(it) },
    )
    val consentGate = ConsentGate(context, consentFlag)
    val gate = AdvertisingIdConsentGate(idProvider, consentGate)
    val watcher = IabConsentChangeWatcher(context) { runFlush(gate) }
    watcher.preferences.registerOnSharedPreferenceChangeListener(watcher.listener)
    // Keeping the watcher in the shared list keeps its listener strongly reachable, since
    // SharedPreferences holds listeners only weakly.
    synchronized(SdkInitController.watchers) {
        SdkInitController.watchers.add(watcher)
    }
    return EventLogger(
        SdkClientInfo(context, customData, appVersion),
        ConsentCollector(context, idProvider, consentFlag),
        { getConfigSection(configManager) },
        BeaconClient(),
        gate,
        store,
    )
}

internal fun createImpressionStore(context: android.content.Context): ImpressionTracker2 {
    // Impressions go to filesDir, while log events go to cacheDir.
    val store = PendingEventStore(
        File(context.filesDir, "mnet_pending_impressions.jsonl"),
        { serializeImpression(it) }, { parseImpression(it) },
    )
    return ImpressionTracker2(store)
}
