/*
 * Immutable holder for renderer settings, with loosely typed maps and lists for templates and
 * overrides and a millisecond timer.
 */
package net.almenex.renderer.internal

internal data class RendererConfig(
    val killSwitch: Boolean,
    val loggingEndpoint: String?,
    val logs: Map<String, LogConfig>,
    val templates: List<Template>,
    val customerOverrides: List<TemplateOverride>,
    val bidderAdapterOverrides: Map<String, List<TemplateOverride>>,
    val cridOverrides: Map<String, List<TemplateOverride>>,
    val jsUrls: JsUrls?,
    val browserOffsetTimerMs: Int
)
