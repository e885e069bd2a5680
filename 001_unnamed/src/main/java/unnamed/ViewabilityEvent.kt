/*
 * Wraps the RectDpConverter payload that ExposureReporter passes to sendScreenMetrics.
 */
package unnamed

class ViewabilityEvent(
    val payload: RectDpConverter
)
