package unnamed

/**
 * Immutable snapshot of VAST wrapper chain processing state.
 *
 * @property wrapperDepth current depth in the VAST wrapper chain.
 * @property usedVastAdTagUrls set of already-visited ad tag URLs.
 * @property followAdditionalWrappers whether to follow the next wrapper in a VAST chain.
 * @property aggregatedWrapperChainData data aggregated from the wrapper chain so far.
 */
internal data class WrapperChainParams(
    val wrapperDepth: Int,
    val usedVastAdTagUrls: Set<String>,
    val followAdditionalWrappers: Boolean,
    val aggregatedWrapperChainData: AggregatedWrapperChainAdData,
)
