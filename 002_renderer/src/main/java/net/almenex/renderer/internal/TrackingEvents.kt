/*
 * The tracking URL lists of one linear VAST ad, gathered from the inline ad and every wrapper above
 * it, one list per event the renderer fires. Lists keep document order and may be empty.
 */
package net.almenex.renderer.internal

data class TrackingEvents(
    val impressionUrls: List<String>,
    val startUrls: List<String>,
    val firstQuartileUrls: List<String>,
    val midpointUrls: List<String>,
    val thirdQuartileUrls: List<String>,
    val completeUrls: List<String>,
    val viewableImpressionUrls: List<String>,
    val measurableImpressionUrls: List<String>,
    val fullyViewableImpressionUrls: List<String>,
    val viewUndefinedUrls: List<String>,
    val skipUrls: List<String>,
    val clickUrls: List<String>,
    val creativeViewUrls: List<String>,
    val closeUrls: List<String>,
    val resumeUrls: List<String>,
    val pauseUrls: List<String>,
    val muteUrls: List<String>,
    val unmuteUrls: List<String>,
    val playerExpandUrls: List<String>,
    val playerCollapseUrls: List<String>,
    /** Progress events with their offsets. */
    val progressEvents: List<TrackingEvent>,
)
