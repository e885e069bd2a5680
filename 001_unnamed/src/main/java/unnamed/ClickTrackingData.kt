package unnamed

/**
 * Tracking URL entries are nullable, so each must be null-checked before use.
 */
class ClickTrackingData(
  val clickThroughUrl: String,
  val clickTrackingUrls: List<String?>
)
