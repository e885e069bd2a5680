/*
 * A RenderLinear ad with its optional companion, plus mutable impression URLs, error URLs and
 * verifications.
 */
package net.almenex.renderer.internal

class WrappedOutcome(
    val ad: RenderLinear,
    val companion: CompanionAd?,
    val impressionUrls: ArrayList<String>,
    val errorUrls: List<String>,
    val verifications: List<StringTriple>,
)
