package unnamed

/**
 * Data class for holding Advertising ID and LAT status
 */
internal data class AdIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
)
