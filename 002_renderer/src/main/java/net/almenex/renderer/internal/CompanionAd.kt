/*
 * The companion picked for a VAST ad: its best-ranked resource, its click-through URL, its
 * click-tracking URLs and its creativeView tracking URLs.
 */
package net.almenex.renderer.internal

class CompanionAd(
    val content: AbstractRendererEvent,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val creativeViewUrls: List<String>,
)
