/*
 * Immutable input for one render call: only the ad markup string and the size pair must be given.
 */
package net.almenex.renderer.adapter

import androidx.annotation.RestrictTo
import unnamed.FriendlyObstructionSpec

/**
 * The tracking URL lists and obstruction specs default to empty lists, and every other field
 * defaults to null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class RenderRequest(
    val adm: String,
    val size: Pair<Int, Int>,
    val crid: String? = null,
    val bdp: Double? = null,
    val bidderId: String? = null,
    val configId: String? = null,
    val burl: String? = null,
    val key: String? = null,
    val viewLoggingUrls: List<String> = emptyList(),
    val clickLoggingUrls: List<String> = emptyList(),
    val friendlyObstructions: List<FriendlyObstructionSpec> = emptyList(),
    val defaultEndCard: DefaultEndCardSpec? = null,
)
