/*
 * Groups the linear tracking, tracking events, icons and companions gathered per wrapper.
 */
package unnamed

internal class TrackingBundle(
    val linearTrackingList: ArrayList<VastTracking>,
    val trackingEvents: TrackingEvents?,
    val iconsPerWrapper: ArrayList<VastIcon>,
    val companionsPerWrapper: ArrayList<VastCompanion>,
)
