package net.almenex.renderer

/**
 * Callback for [MNetSDK.initialize] lifecycle events.
 */
interface MNetInitListener {
    /** `initialize()` completed successfully. Default no-op. */
    fun onReady() {}

    /** `initialize()` failed. Default no-op. */
    fun onSetupFailed(error: String) {}
}
