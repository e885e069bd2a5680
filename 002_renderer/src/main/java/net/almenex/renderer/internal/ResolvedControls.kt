/*
 * Pairs a control map that keeps insertion order with an optional template id.
 */
package net.almenex.renderer.internal

data class ResolvedControls(
    val controls: LinkedHashMap<String, Any>,
    val templateId: String?
)
