package unnamed

/**
 * The lists are held as passed in, with no copy made here.
 */
class VastAdData(
    val impressions: List<VastImpression>,
    val errorUrls: List<String>,
    val creatives: List<VastCreative>,
    val verifications: List<VastVerification>,
)
