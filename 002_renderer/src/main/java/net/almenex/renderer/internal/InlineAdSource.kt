/*
 * Holds an inline ad's impressions, error URLs, creatives and verifications.
 */
package net.almenex.renderer.internal

class InlineAdSource(
    val impressions: List<TextValue>,
    val errorUrls: List<String>,
    val creatives: List<Any>,
    val verifications: List<StringTriple>,
)
