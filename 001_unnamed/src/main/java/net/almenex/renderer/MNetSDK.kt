/*
 * Public entry point that routes every call through one SdkInitController, created lazily on first
 * use, and reads readiness and kill status from its state and session. COPPA has to be set while
 * the controller is still IDLE. Control overrides are only stored once a session with a config
 * manager exists.
 */
package net.almenex.renderer

import android.content.Context
import androidx.annotation.RestrictTo
import kotlinx.coroutines.suspendCancellableCoroutine
import net.almenex.renderer.logging.MNetLogger
import unnamed.InitListenerContinuation
import unnamed.SdkInitController
import unnamed.SdkServices
import unnamed.SdkState

object MNetSDK {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    const val NAME: String = "MediaNetRenderer"

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    val VERSION: String = "0.1.0-alpha.2"

    private val controller by lazy { SdkInitController() }

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        configuration: MNetInitConfiguration,
        listener: MNetInitListener? = null
    ) {
        controller.initialize(context, configuration, listener)
    }

    @JvmStatic
    fun setSubjectToCOPPA(isSubject: Boolean) {
        // Any state other than IDLE means initialize already ran, so the change is logged as an
        // error and discarded.
        if (controller.state != SdkState.IDLE) {
            MNetLogger.e("MNetSDK", "setSubjectToCOPPA($isSubject) called AFTER initialize — ignored")
            return
        }
        controller.initFlag = isSubject
        MNetLogger.d("MNetSDK", "COPPA set to $isSubject")
    }

    @JvmStatic
    fun setControlsOverride(overrides: Map<String, Any?>) {
        // With no session or config manager yet, the overrides are not stored anywhere.
        servicesOrNull?.configManager?.also { it.overrides = overrides }
    }

    fun isReady(): Boolean = controller.state == SdkState.READY

    /**
     * Comparing to true makes a missing session, manager or config count as not killed.
     */
    fun isKilled(): Boolean = controller.session?.configManager?.config?.killed == true

    // Suspending variant: bridges the listener-based initialization to a coroutine result.
    suspend fun initialize(context: Context, configuration: MNetInitConfiguration): MNetInitializationResult =
        suspendCancellableCoroutine { continuation ->
            controller.initialize(context, configuration, InitListenerContinuation(continuation))
        }

    internal val servicesOrNull: SdkServices?
        get() = controller.session
}
