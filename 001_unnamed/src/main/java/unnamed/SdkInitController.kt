/*
 * Drives one SDK initialization through IDLE, LOADING, READY and FAILED. initialize decides under
 * a lock whether to start work, queue the listener or answer at once. When it starts work, it
 * launches a coroutine on its own IO scope that builds the config manager, tracker, logger and
 * crash reporter and then awaits a config refresh. handleRefreshOutcome turns that result into the
 * final state, builds SdkServices only on success and drains the queued listeners. The cid field
 * links the two steps: it is set when a load starts and cleared on failure, so a different cid is
 * accepted only before the first load or after a failure.
 */
package unnamed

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

/**
 * Contains the SDK initialization state machine and orchestration logic.
 *
 * Creates and owns its own [CoroutineScope] (SupervisorJob + IO).
 */
class SdkInitController {

    companion object {
        @JvmField
        val activeInstances = ArrayList<SdkInitController>()
    }

    // ── Dependencies ──────────────────────────────────────────────────
    val configManagerFactory: (Context, String?) -> ConfigManager = { ctx, url ->
        ConfigManager(ctx, url)
    }

    val impressionTrackerFactory: ImpressionTrackerFactory = ImpressionTrackerFactory()

    val eventLoggerFactory: EventLoggerFactory = EventLoggerFactory()

    // ── Owned scope for lifecycle independence ────────────────────────
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO +
                LoggingExceptionHandler(CoroutineExceptionHandler.Key, "SdkInitController"),
    )

    // Cached main-thread Handler used for listener posts.
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── State machine ──────────────────────────────────────────────────
    @Volatile
    var state: SdkState = SdkState.IDLE
        private set

    /**
     * Holds the cid of the load in progress or completed; it is null until the first load starts
     * and is reset to null whenever a load ends FAILED.
     */
    @Volatile
    var cid: String? = null
        private set

    @Volatile
    var isInitialized: Boolean? = null
        private set

    /** Accessor for services (null before initialization). */
    @Volatile
    var session: SdkServices? = null

    // ── Pending listeners with CAS protection ──────────────────────────
    private val initReported = AtomicBoolean(false)

    /**
     * Listeners that arrive while a load is pending; it is filled under lock in initialize and
     * emptied once per load when the outcome is known.
     */
    private val pendingListeners: ArrayList<MNetInitListener> = ArrayList()
    /**
     * Guards pendingListeners and the state check-and-transition in initialize, so two concurrent
     * calls from IDLE launch only one load.
     */
    private val lock: Any = Any()

    /**
     * Entry point called by [MNetSDK.initialize].
     */
    internal fun initialize(
        context: Context,
        configuration: MNetInitConfiguration,
        listener: MNetInitListener?,
    ) {
        // The application context is what gets stored in HttpClientHolder and passed to every
        // service, so nothing keeps the caller's possibly short-lived context.
        val appContext = context.applicationContext
        HttpClientHolder.maybeContext = appContext
        val requestedCid = configuration.cid
        val sdkVersion = configuration.sdkVersion ?: "0.1.0-alpha.2"
        val otaBaseUrl = configuration.otaBaseUrl

        // cid collision guard
        val activeCid = cid
        // Reads cid outside the lock. Example: after a load with cid A has started or finished, a
        // call with cid B posts onSetupFailed("cid_mismatch") to the main thread and changes
        // nothing, while a repeat call with A falls through to the state switch.
        if (activeCid != null && activeCid != requestedCid) {
            MNetLogger.e(
                "MNetSDK",
                "initialize(cid=$requestedCid) rejected — already initialized with cid=$activeCid"
            )
            if (listener != null) {
                mainHandler.post {
                    listener.onSetupFailed("cid_mismatch")
                }
            }
            return
        }

        // Async initialization
        var shouldLaunch = false
        synchronized(lock) {
            // IDLE and FAILED both start a fresh load, while LOADING only queues the listener so
            // that one load serves every caller. READY answers onReady at once on the main thread
            // without queuing.
            when (state) {
                SdkState.IDLE -> {
                    state = SdkState.LOADING
                    cid = requestedCid
                    if (listener != null) pendingListeners.add(listener)
                    shouldLaunch = true
                }

                SdkState.LOADING -> {
                    if (listener != null) pendingListeners.add(listener)
                }

                SdkState.FAILED -> {
                    state = SdkState.LOADING
                    cid = requestedCid
                    if (listener != null) pendingListeners.add(listener)
                    shouldLaunch = true
                }

                SdkState.READY -> {
                    if (listener != null) {
                        mainHandler.post {
                            listener.onReady()
                        }
                    }
                }
            }
        }

        // The launch happens outside the lock, so the lock is held only for the state decision.
        if (shouldLaunch) {
            MNetLogger.i("MNetSDK", "Initializing (cid=$requestedCid)")
            scope.launch {
                val configManager = configManagerFactory.invoke(appContext, otaBaseUrl)
                val impressionTracker = impressionTrackerFactory.create(appContext)
                val eventLogger = eventLoggerFactory.create(appContext, requestedCid, sdkVersion)
                val crashReporter = CrashReporter(appContext)
                // handleRefreshOutcome runs on this IO coroutine once refresh returns, so
                // listeners queued during LOADING are notified from here.
                val refreshOutcome = configManager.refresh()
                handleRefreshOutcome(
                    appContext,
                    requestedCid,
                    configManager,
                    impressionTracker,
                    eventLogger,
                    crashReporter,
                    refreshOutcome,
                )
            }
        }
    }

    /**
     * Processes the outcome of ConfigManager.refresh() and initializes all
     * downstream services (ad cache, OMID, impression tracker, renderers, event logger).
     */
    private fun handleRefreshOutcome(
        context: Context,
        cid: String,
        configManager: ConfigManager,
        notificationMirror: ImpressionTracker2,
        eventLogger: EventLogger,
        loadAdResult: CrashReporter,
        outcome: RefreshOutcome,
    ) {
        val diag = outcome.diagnostics
        // The three diagnostic events are logged on every outcome, including failure; the size
        // event is skipped when responseBytes is null.
        EventLogger.logEvent(eventLogger, "otast", mapOf("otast" to diag.status.value))
        diag.responseBytes?.let {
            EventLogger.logEvent(eventLogger, "otasz", mapOf("otasz" to it.toInt()))
        }
        EventLogger.logEvent(eventLogger, "otartime", mapOf("otartime" to diag.elapsedMs))

        val newState: SdkState
        val listenerCallback: (MNetInitListener) -> Unit
        val reportStatus: String
        if (!outcome.success) {
            MNetLogger.e("MNetSDK", "Init failed: Config fetch failed")
            newState = SdkState.FAILED
            listenerCallback = { listener -> listener.onSetupFailed("Config fetch failed") }
            reportStatus = "failed"

        } else if (configManager.config.killSwitch) {
            MNetLogger.i("MNetSDK", "Kill switch is ON")
            newState = SdkState.FAILED // kill-switch treated like failed for listener notification
            listenerCallback = { listener -> listener.onSetupFailed("kill_switch") }
            reportStatus = "killed"
        } else {
            val adCache = AdCache(context)
            // Retry pending impressions from prior sessions
            notificationMirror.scope.launch {
                notificationMirror.retryImpressions()
            }
            // Retry pending events from prior sessions
            eventLogger.scope.launch {
                eventLogger.retryPendingEvents(eventLogger)
            }

            MNetLogger.i("MNetSDK", "Activating OMID")
            // Activation happens only while OmidEngine.isActive is false. A failure is logged and
            // passed to SdkErrorHook, but initialization still reaches READY, because activated is
            // only logged.
            val activated = if (OmidEngine.isActive) {
                true
            } else {
                try {
                    Omid.activate(context.applicationContext)
                    OmidEngine.isActive = true
                    val version = runCatching { Omid.getVersion() }.getOrDefault("?")
                    MNetLogger.i(
                        "OmidEngine",
                        "Omid.activate OK, version=$version, partner=Medianet/${MNetSDK.VERSION}",
                    )
                    true
                } catch (e: Throwable) {
                    MNetLogger.e("OmidEngine", "Omid.activate failed: ${e.message}")
                    runCatching { SdkErrorHook.handler?.invoke(e, "OmidEngine.activate") }
                    false
                }
            }
            MNetLogger.i(
                "MNetSDK",
                "OMID activation result: $activated, isActive=${OmidEngine.isActive}",
            )

            val bannerRenderer = BannerRenderer(eventLogger, configManager, notificationMirror)
            val interstitialRenderer = InterstitialRenderer(eventLogger, configManager, notificationMirror)

            val sdkServices = SdkServices(
                configManager,
                eventLogger,
                loadAdResult,
                notificationMirror,
                adCache,
                bannerRenderer,
                interstitialRenderer,
            )
            // session is written before the volatile state write below, so a thread that reads
            // state as READY also sees this services object.
            session = sdkServices

            MNetLogger.i("MNetSDK", "Initialized (cid=$cid)")

            newState = SdkState.READY
            listenerCallback = { listener -> listener.onReady() }
            reportStatus = "ready"
        }

        // compareAndSet sends the init event once per controller, even when a FAILED load is
        // followed by a retry.
        if (initReported.compareAndSet(false, true)) {
            EventLogger.logEvent(eventLogger, "init", mapOf("state" to reportStatus))
        }

        // State is set after service creation (session assignment above)
        state = newState
        if (newState == SdkState.FAILED) {
            this.cid = null
        }

        // Snapshot-then-clear: hold the lock only long enough to copy out
        // the listener list, then invoke callbacks without holding the lock.
        val listenersToNotify = synchronized(lock) {
            val snapshot = pendingListeners.toList()
            pendingListeners.clear()
            snapshot
        }
        // These callbacks run on the init coroutine's IO thread, whereas initialize posts its
        // callbacks through mainHandler.
        listenersToNotify.forEach { l -> listenerCallback(l) }
    }

}
