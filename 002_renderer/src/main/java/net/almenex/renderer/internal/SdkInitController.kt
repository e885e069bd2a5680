/*
 * Coordinates one-time SDK setup for a single cid. initialize records the application context and
 * starts a background advertising ID fetch. It rejects a cid different from the one in use, then
 * under a lock either reports ready, queues the listener, or moves to LOADING and launches
 * VastCacheInit. completeInit logs refresh telemetry, picks the failed, killed or ready
 * outcome, builds the shared SdkServices on success, sends the one-shot init event, sets the final
 * state and drains the queued listeners. state, initCid and pendingListeners are shared between
 * the two calls, and within this class only completeInit ends LOADING.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.iab.omid.library.medianet.Omid
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger

internal class SdkInitController {

    companion object {
        // Keeps the consent watchers reachable, since SharedPreferences holds listeners only weakly.
        @JvmField
        val registry = ArrayList<ConsentChangeWatcher>()
    }

    // Creates the configuration manager for a cid.
    val configManagerFactory: (Context, String?) -> AdConfigManager =
        { context, baseUrl -> AdConfigManager(context, baseUrl) }

    // Create the pending impression tracker and the event logger.
    val impressionTrackerFactory: (Context) -> ImpressionTracker = DefaultImpressionTrackerFactoryReference()
    val eventLoggerFactory: (Context, String, String, AdConfigManager, Boolean?) -> EventLogger = DefaultEventLoggerFactoryRef()

    /**
     * SupervisorJob keeps one failed child from cancelling the others; work runs on the IO
     * dispatcher and uncaught failures go to the LoggingExceptionHandler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler, "SdkInitController")
    )
    /**
     * Posts the callbacks made from initialize onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * IDLE until the first initialize, LOADING while a setup is running, then READY or FAILED;
     * FAILED lets the next initialize start over.
     */
    @Volatile var state: InitState = InitState.IDLE

    // cid of the running or completed initialization; cleared when init fails.
    @Volatile private var initCid: String? = null

    /**
     * Set only on the ready path of completeInit; stays null after a failed refresh or the kill
     * switch.
     */
    @Volatile var session: SdkServices? = null

    // COPPA flag set by MNetSDK.setSubjectToCOPPA before initialize; null when never set.
    @Volatile var active: Boolean? = null

    // Guards the one-shot `init` mob event.
    private val initEventSent = AtomicBoolean(false)

    // ── Listeners waiting for init to finish ────────────────────────────────
    private val pendingListeners = ArrayList<MNetInitListener>()
    /**
     * Guards pendingListeners and the state check-and-set in initialize, plus the drain in
     * completeInit.
     */
    private val lock = Any()

    fun initialize(
        context: Context,
        config: MNetInitConfiguration,
        listener: MNetInitListener?
    ) {
        val appContext = context.applicationContext

        // Make the application context available to the rest of the SDK.
        HttpClientFactory.appContext = appContext

        // Start fetching the advertising ID in the background.
        scope.launch {
            AdvertisingIdProvider2(appContext).fetchAdvertisingId()
        }

        val cid = config.cid
        // Falls back to a fixed version string when the config gives none.
        val sdkVer = config.sdkVersion ?: "1.1.0"
        val baseUrl = config.otaBaseUrl

        // ── Reject a different cid, then enqueue listener and decide whether to start init ──
        val shouldInit = synchronized(lock) {
            // Checked under the lock, so two calls with different cids cannot both pass. Only a
            // differing recorded cid is refused; the same cid falls through to the state check,
            // and after a failure initCid is null so any cid is accepted. Example: initialized with
            // "a", a call with "b" gets onSetupFailed("cid_mismatch") on the main thread.
            val alreadyInitialized = initCid
            if (alreadyInitialized != null && alreadyInitialized != cid) {
                MNetLogger.e(
                    "MNetSDK",
                    "initialize(cid=$cid) rejected — already initialized with cid=$alreadyInitialized"
                )
                listener?.let {
                    mainHandler.post { it.onSetupFailed("cid_mismatch") }
                }
                return
            }
            // Decided under the lock so only one caller launches setup. Example: two calls while
            // IDLE: the first moves to LOADING and returns true, the second finds LOADING and is
            // only queued, and completeInit notifies both.
            when (state) {
                InitState.READY -> {
                    listener?.let { mainHandler.post { it.onReady() } }
                    false
                }
                InitState.LOADING -> {
                    listener?.let { pendingListeners.add(it) }
                    false
                }
                InitState.IDLE, InitState.FAILED -> {
                    state = InitState.LOADING
                    initCid = cid
                    listener?.let { pendingListeners.add(it) }
                    true
                }
            }
        }

        if (!shouldInit) return

        MNetLogger.i("MNetSDK", "Initializing (cid=$cid)")

        // Setup continues in VastCacheInit; listeners keep queuing until completeInit runs.
        scope.launch {
            VastCacheInit(
                context = appContext,
                controller = this@SdkInitController,
                cacheKey = baseUrl,
                adUnitId = cid,
                placement = sdkVer
            ).run()
        }
    }

    /**
     * Finishes initialization once the configuration refresh has completed,
     * successfully or not, and notifies all queued listeners.
     */
    fun completeInit(
        context: Context,
        cid: String,
        config: AdConfigManager,
        impressionTracker: ImpressionTracker,
        eventLogger: EventLogger,
        crashHandler: CrashReporter,
        result: RefreshOutcome
    ) {
        // Configuration refresh telemetry
        val diag = result.diagnostics
        // Refresh status, optional response size and elapsed time are logged before the outcome is
        // chosen, so they are sent on every path.
        eventLogger.logMobEvent("otast", mapOf("otast" to diag.status.key))
        diag.responseBytes?.let { eventLogger.logMobEvent("otasz", mapOf("otasz" to it)) }
        eventLogger.logMobEvent("otartime", mapOf("otartime" to diag.elapsedMs))

        // Determine init event state and callback
        val initState: String
        val notifyFn: (MNetInitListener) -> Unit
        val finalState: InitState

        // Checked in order: a failed refresh wins over the kill switch, so getConfig is consulted
        // only after a successful refresh; both cases end in FAILED.
        when {
            !result.success -> {
                MNetLogger.e("MNetSDK", "Init failed: Config fetch failed")
                initState = "failed"
                notifyFn = { it.onSetupFailed("Config fetch failed") }
                finalState = InitState.FAILED
            }

            config.config.killSwitch -> {
                MNetLogger.i("MNetSDK", "Kill switch is ON")
                initState = "killed"
                notifyFn = { it.onSetupFailed("kill_switch") }
                finalState = InitState.FAILED
            }

            else -> {
                // A fresh instance with an empty cache, separate from the one launched in
                // initialize, so its first fetch queries again.
                val advertisingIdProvider = AdvertisingIdProvider2(context)
                impressionTracker.scope.launch { PendingImpressionRetry(impressionTracker).run() }
                eventLogger.loggerScope.launch { eventLogger.retryPendingEvents() }

                // OMID activation, skipped when already active
                MNetLogger.i("MNetSDK", "Activating OMID")
                // Activation runs only while OmidScriptLoader.loaded is false; a thrown activation is
                // logged and passed to CoroutineHandlers.fallbackHandler, yet init still reaches
                // READY because omidActive is only logged. runCatching keeps a failing hook from
                // escaping.
                val omidActive = if (OmidScriptLoader.loaded) {
                    true
                } else {
                    try {
                        Omid.activate(context.applicationContext)
                        OmidScriptLoader.loaded = true
                        val version = try {
                            Omid.getVersion()
                        } catch (e: Throwable) {
                            "?"
                        }
                        MNetLogger.i(
                            "OmidEngine",
                            "Omid.activate OK, version=$version, partner=Medianet/${MNetSDK.VERSION}"
                        )
                        true
                    } catch (e: Throwable) {
                        MNetLogger.e("OmidEngine", "Omid.activate failed: ${e.message}")
                        runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "OmidEngine.activate") }
                        false
                    }
                }
                MNetLogger.i(
                    "MNetSDK",
                    "OMID activation result: $omidActive, isActive=${OmidScriptLoader.loaded}"
                )
                val bannerRenderer = BannerRenderer(eventLogger, config, impressionTracker)
                val interstitialRenderer = InterstitialRenderer(eventLogger, config, impressionTracker)

                session = SdkServices(
                    configManager = config,
                    eventLogger = eventLogger,
                    crashReporter = crashHandler,
                    impressionTracker = impressionTracker,
                    advertisingIdProvider = advertisingIdProvider,
                    bannerRenderer = bannerRenderer,
                    interstitialRenderer = interstitialRenderer
                )

                MNetLogger.i("MNetSDK", "Initialized (cid=$cid)")
                initState = "ready"
                notifyFn = { it.onReady() }
                finalState = InitState.READY
            }
        }

        // Init telemetry is sent only once per controller.
        if (initEventSent.compareAndSet(false, true)) {
            eventLogger.logMobEvent("init", mapOf("state" to initState))
        }

        // The final state is set and the queued listeners drained under one lock, so a new call
        // either sees the old state and is drained, or the new state and is not.
        val toNotify = synchronized(lock) {
            state = finalState
            if (finalState == InitState.FAILED) {
                initCid = null  // allow retry with same or different cid
            }
            val snapshot = pendingListeners.toList()
            pendingListeners.clear()
            snapshot
        }
        for (l in toNotify) notifyFn(l)
    }
}
