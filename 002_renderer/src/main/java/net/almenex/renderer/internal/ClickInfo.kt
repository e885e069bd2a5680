/*
 * Keeps the click tracking URL list given at construction as clickTrackingUrls.
 */
package net.almenex.renderer.internal

internal class ClickInfo (
    clickThroughUrl: String,
    clickTrackingUrlList: List<String>
) {
    val clickTrackingUrls: List<String> = clickTrackingUrlList
}
