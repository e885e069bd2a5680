package unnamed

/**
 * One linear ad with its icon and its impression, error and verification URL lists.
 */
class VastLinearAd(
    val renderLinear: RenderLinear,
    val extensions: IconResource?,
    val impressionTracking: ArrayList<String>,
    val errorTracking: List<String>,
    val verifications: List<String>,
)
