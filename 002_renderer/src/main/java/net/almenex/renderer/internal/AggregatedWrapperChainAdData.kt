/*
 * Read-only lists of impressions, error URLs, creatives and verifications, the same kinds
 * WrapperElementParser collects.
 */
package net.almenex.renderer.internal

internal data class AggregatedWrapperChainAdData(
    val impressions: List<TextValue>,
    val errorUrls: List<String>,
    val creativesPerWrapper: List<Any>,
    val verifications: List<Any>,
)
