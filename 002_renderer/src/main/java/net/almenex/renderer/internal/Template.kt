/*
 * Immutable template record holding sizes and untyped control settings.
 */
package net.almenex.renderer.internal

internal data class Template(
    val id: String,
    val name: String,
    val sizes: List<String>,
    val placement: String,
    val format: String,
    val controls: LinkedHashMap<String, Any>,
)
