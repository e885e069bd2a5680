/*
 * A wrapper ad's VAST tag URL, nullable wrapper flag, impressions, error URLs, creatives and
 * verifications.
 */
package net.almenex.renderer.internal

internal class WrapperAd(
    val vastAdTagUrl: String,
    val isWrapper: Boolean?,
    val impressions: List<TextValue>,
    val errorUrls: List<String>,
    val creatives: List<Any>,
    val verifications: List<StringTriple>,
)
