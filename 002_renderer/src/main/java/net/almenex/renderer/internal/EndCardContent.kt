package net.almenex.renderer.internal

/**
 * End-card template with its macro values.
 */
data class EndCardContent(
    val template: String,
    val macros: Map<String, String>,
)
