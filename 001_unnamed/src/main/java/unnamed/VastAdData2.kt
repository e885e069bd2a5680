package unnamed

/**
 * isWrapper is nullable, so an unknown wrapper status stays distinct from false.
 */
internal class VastAdData2(
    val vastAdTagUrl: String,
    val isWrapper: Boolean?,
    val impressions: List<Impression>,
    val errorUrls: List<ErrorUrl>,
    val creatives: List<Creative>,
    val verifications: List<Verification>,
)
