package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo

/**
 * Spec object for default end card rendering.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class DefaultEndCardSpec(
    val adm: String? = null,
    val ctaText: String? = null,
    val ctaUrl: String? = null,
    val image: String? = null,
    val title: String? = null,
    val body: String? = null,
    val adomain: String? = null,
    val viewTrackingUrls: List<String> = emptyList(),
)
