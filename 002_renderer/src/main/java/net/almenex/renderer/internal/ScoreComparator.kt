/*
 * Sorts cache entries by descending score, using the two scores countOverlapsTimed returns for
 * each pair, so higher-scoring entries come first.
 */
package net.almenex.renderer.internal

internal class ScoreComparator(
    private val bitrateKbps: Double,
    private val isLastRequestTimestamp: Long?,
    private val screenWidth: Int?,
    private val screenHeight: Int?
) : Comparator<MediaFile> {
    override fun compare(a: MediaFile, b: MediaFile): Int {
        val (scoreA, scoreB) = GeometryUtils.countOverlapsTimed(a, b, bitrateKbps, isLastRequestTimestamp, screenWidth, screenHeight)
        return scoreB.compareTo(scoreA)
    }
}
