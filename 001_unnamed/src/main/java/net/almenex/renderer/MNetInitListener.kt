/*
 * Initialization outcome callbacks: onReady on success, onSetupFailed with an error message
 * otherwise.
 */
package net.almenex.renderer

interface MNetInitListener {
    fun onReady()
    fun onSetupFailed(error: String)
}
