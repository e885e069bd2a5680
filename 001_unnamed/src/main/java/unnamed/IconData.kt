package unnamed

/**
 * The two lists are non-null and may be empty. The other fields may be null.
 */
class IconData(
    val width: Int?, val height: Int?, val name: String?, val resource: ClickTrackingData?,
    val creativeViewTrackingList: List<ClickTrackingData>, val resources: List<ResourceData>
)
