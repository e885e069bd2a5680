/*
 * Immutable holder bundling four lists: impressions, error URLs, creatives per wrapper and
 * verifications.
 */
package unnamed

internal data class AggregatedWrapperChainAdData(
    val impressions: List<Impression>,
    val errorUrls: List<ErrorUrl>,
    val creativesPerWrapper: List<CreativesPerWrapper>,
    val verifications: List<Verification>,
)
