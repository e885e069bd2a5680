package unnamed

/**
 * Parsed media parts of one ad; linear, duration and extensions may be null.
 */
class AdMediaBundle(
    val linear: TrackingOffset?,
    val duration: Long?,
    val mediaFiles: List<*>,
    val trackingList: List<*>,
    val extensions: ClickTrackers?,
    val icons: List<*>
)
