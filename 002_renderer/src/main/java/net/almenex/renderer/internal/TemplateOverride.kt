/*
 * Pairs a template id with an insertion-ordered map of control values.
 */
package net.almenex.renderer.internal

internal data class TemplateOverride(
    val id: String,
    val controls: LinkedHashMap<String, Any>,
)
