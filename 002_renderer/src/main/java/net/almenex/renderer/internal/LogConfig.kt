/*
 * Holds a log sampling rate and optional extra key-value fields.
 */
package net.almenex.renderer.internal

internal data class LogConfig(
    val samplingRate: Int,
    val extras: Map<String, Any>?,
)
