/*
 * Orders media files by delegating to AdRankingUtils.compareSpeedCounts with the configured
 * weight, target size and balance. It compares the returned second value against the first, so mf1
 * sorts after mf2 when the second value is larger.
 */
package unnamed

class MediaFileComparator(
    private val bitrateWeight: Double,
    private val targetWidth: Long?,
    private val targetHeight: Int?,
    private val walletBalance: Int?
) : Comparator<MediaFile> {
    override fun compare(mf1: MediaFile, mf2: MediaFile): Int {
        val ranks = AdRankingUtils.compareSpeedCounts(
            mf1,
            mf2,
            bitrateWeight,
            targetWidth,
            targetHeight,
            walletBalance
        )
        return ranks.second.compareTo(ranks.first)
    }
}
