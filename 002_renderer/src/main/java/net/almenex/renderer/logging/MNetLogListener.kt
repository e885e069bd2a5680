package net.almenex.renderer.logging

/**
 * SDK log callback.
 */
interface MNetLogListener {
    /**
     * Called with the level, tag and message of each SDK log entry.
     */
    fun onLog(level: String, tag: String, message: String)
}
