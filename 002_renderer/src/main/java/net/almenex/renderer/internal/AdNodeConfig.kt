package net.almenex.renderer.internal

/**
 * Immutable snapshot of VAST wrapper chain processing state.
 *
 * @property wrapperDepth current depth in the VAST wrapper chain.
 * @property usedVastAdTagUrls set of already-visited ad tag URLs.
 * @property followAdditionalWrappers whether to follow the next wrapper in a VAST chain.
 * @property wrapperAdNodeData data aggregated from the wrapper chain so far.
 */
internal data class AdNodeConfig(
    val wrapperDepth: Int,
    val usedVastAdTagUrls: Set<String>,
    val followAdditionalWrappers: Boolean,
    val wrapperAdNodeData: AggregatedWrapperChainAdData,
)
