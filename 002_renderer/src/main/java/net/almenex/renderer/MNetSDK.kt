/*
 * Public singleton entry point that sends initialization to one lazily created SdkInitController
 * and reads that controller's state and session to answer readiness, kill-switch and override
 * requests. Both initialize variants hand the controller a listener; the suspending one wraps its
 * coroutine continuation in SdkInitListener. setSubjectToCOPPA only takes effect while the
 * controller is still IDLE, and setControlsOverride only takes effect once a session exists.
 */
package net.almenex.renderer

import android.content.Context
import androidx.annotation.RestrictTo
import kotlinx.coroutines.suspendCancellableCoroutine
import net.almenex.renderer.internal.InitState
import net.almenex.renderer.internal.SdkInitController
import net.almenex.renderer.internal.SdkInitListener
import net.almenex.renderer.internal.SdkServices
import net.almenex.renderer.logging.MNetLogger
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Entry point for the MediaNet Renderer SDK.
 *
 * ```kotlin
 * lifecycleScope.launch {
 *     MNetSDK.initialize(
 *         context,
 *         MNetInitConfiguration.builder("<your-cid>").build(),
 *     )
 * }
 * ```
 *
 * Controls can be overridden per key:
 *
 * ```kotlin
 * MNetSDK.setControlsOverride(mapOf("ENABLE_OTA" to false))
 * ```
 */
object MNetSDK {

    // MARK: Lazy state

    private val controller: SdkInitController by lazy { SdkInitController() }

    // MARK: SDK-wide constants

    /** SDK identifier. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    const val NAME: String = "MediaNetRenderer"

    /** SDK version. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    val VERSION: String = "1.1.0"

    // MARK: - Initialization

    /**
     * Run the SDK init chain. Outcome is reported to [listener], if given.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        configuration: MNetInitConfiguration,
        listener: MNetInitListener? = null,
    ) {
        // Every initialize call ends in this single controller, so repeated calls share one
        // controller and its state.
        controller.initialize(
            context = context,
            config = configuration,
            listener = listener,
        )
    }

    /**
     * COPPA flag. Only honoured before `initialize`; later calls are
     * logged and ignored.
     */
    @JvmStatic
    fun setSubjectToCOPPA(isSubject: Boolean) {
        // In any state other than IDLE the call is only logged, and the stored flag keeps its
        // earlier value.
        if (controller.state != InitState.IDLE) {
            MNetLogger.e(
                "MNetSDK",
                "setSubjectToCOPPA($isSubject) called AFTER initialize — ignored",
            )
            return
        }
        // The flag is stored on the controller's active property before any initialize call has
        // run.
        controller.active = isSubject
        MNetLogger.d("MNetSDK", "COPPA set to $isSubject")
    }

    /**
     * Per-key controls override. Forwards onto the held ConfigManager via
     * `defaultOverrides`; does nothing before the SDK services exist.
     */
    @JvmStatic
    fun setControlsOverride(overrides: Map<String, Any>) {
        // Without a session the ?. chain stops and the map is dropped, so overrides given before
        // initialization are not kept for later.
        getServicesOrNull()?.configManager?.defaultOverrides = overrides
    }

    /** True once [initialize] has completed successfully. */
    val isReady: Boolean get() = controller.state == InitState.READY

    /** True if the held config reports a kill-switch. */
    val isKilled: Boolean get() {
        // With no session or no config manager, this reports not killed instead of throwing.
        val cm = controller.session?.configManager ?: return false
        return cm.config.killSwitch
    }

    // MARK: - Internals

    /** Internal accessor to reach the SDK services. */
    internal fun getServicesOrNull(): SdkServices? = controller.session

    // ---- Suspending variants (Kotlin convenience) ----

    /**
     * Suspend wrapper around the listener-based [initialize].
     */
    suspend fun initialize(
        context: Context,
        configuration: MNetInitConfiguration,
    ): MNetInitializationResult {
        // The caller stays suspended until the SdkInitListener built around this continuation
        // resumes it.
        return suspendCancellableCoroutine { cont ->
            controller.initialize(
                context = context,
                config = configuration,
                listener = SdkInitListener(cont),
            )
        }
    }
}
