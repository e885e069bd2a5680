/*
 * Immutable holder for renderer settings, with loosely typed maps and lists for templates and
 * overrides and a millisecond timer.
 */
package net.almenex.renderer.internal

data class RendererConfig(
    val killSwitch: Boolean,
    val loggingEndpoint: String?,
    val logs: Map<String, Any?>,
    val templates: List<Any?>,
    val customerOverrides: List<Any?>,
    val bidderAdapterOverrides: Map<String, Any?>,
    val cridOverrides: Map<String, Any?>,
    val jsUrls: JsUrls?,
    val browserOffsetTimerMs: Int
)
