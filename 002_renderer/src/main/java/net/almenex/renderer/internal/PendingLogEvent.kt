/*
 * Immutable record of a URL with a timestamp and an attempt count.
 */
package net.almenex.renderer.internal

internal data class PendingLogEvent(
    val timestamp: Long,
    val url: String,
    val attempts: Int,
)
