/*
 * Ranks ad candidates pairwise. The count functions score two candidates on three metrics each. On
 * each metric, compareMagnitudes gives the win to the side whose signed difference from the
 * content size or target is nearer zero, and both sides can win the same metric. Callers then
 * weigh the returned win counts. The two comparators sort resources by a fixed type preference,
 * highest first, and sort bid tracking entries by the type of their ad resource.
 */
package unnamed

import kotlin.math.abs

object AdRankingUtils {
    /**
     * Sorts descending by typeSortValue: ResourceHolder2 first, then a JS ResourceHandle, then
     * other handles, then ResourceHolder3.
     */
    val slotComparator = Comparator<ResourceBase> { sc1, sc2 -> compareTypes(sc1, sc2) }
    val bidComparator = Comparator<ViewTrackingInfo> { a, b -> compareByScore(a, b) }

    /**
     * Returns the (wins for [a], wins for [b]) across the three slot metrics:
     * size fit (cross-product), aspect ratio match, and resource availability.
     */
    fun compareSlotCounts(
        a: IconData, b: IconData, contentWidth: Int?, contentHeight: Int?,
    ): Pair<Int, Int> {
        var aWins = 0
        var bWins = 0
        // This local helper updates both counters directly. A single metric can credit both sides,
        // so the two counts need not add up to three.
        fun tally(result: Pair<Boolean, Boolean>) {
            if (result.first) aWins++
            if (result.second) bWins++
        }
        tally(
            compareMagnitudes(
                crossProduct(a.width, a.height, contentWidth, contentHeight),
                crossProduct(b.width, b.height, contentWidth, contentHeight)
            )
        )
        tally(
            compareMagnitudes(
                ratioDifference(a.width, a.height, contentWidth, contentHeight),
                ratioDifference(b.width, b.height, contentWidth, contentHeight)
            )
        )
        // Only the presence of any ResourceHandle counts here, whatever its creative type.
        tally(compareHasJs(a, b))
        return aWins to bWins
    }

    /**
     * Returns the (wins for [a], wins for [b]) across the three media metrics:
     * resolution fit, aspect ratio match, and bitrate-derived velocity delta.
     * Velocity is computed from the file's bitrate or min/max bitrate
     * range combined with the ad's duration.
     */
    fun compareSpeedCounts(
        a: MediaFile,
        b: MediaFile,
        screenHeightDp: Double,
        screenWidthDp: Long?,
        contentWidth: Int?,
        contentHeight: Int?,
    ): Pair<Int, Int> {
        var aWins = 0
        var bWins = 0
        fun tally(result: Pair<Boolean, Boolean>) {
            if (result.first) aWins++
            if (result.second) bWins++
        }
        tally(
            compareMagnitudes(
                crossProduct(a.width, a.height, contentWidth, contentHeight),
                crossProduct(b.width, b.height, contentWidth, contentHeight)
            )
        )
        tally(
            compareMagnitudes(
                ratioDifference(a.width, a.height, contentWidth, contentHeight),
                ratioDifference(b.width, b.height, contentWidth, contentHeight)
            )
        )
        // screenWidthDp serves as the duration in milliseconds, and screenHeightDp is the target
        // subtracted from the estimate, so the file nearest that target wins.
        val aVelocity = estimateVelocityDelta(a, screenHeightDp, screenWidthDp)
        val bVelocity = estimateVelocityDelta(b, screenHeightDp, screenWidthDp)
        tally(compareMagnitudes(aVelocity, bVelocity))
        return aWins to bWins
    }

    private fun estimateVelocityDelta(
        file: MediaFile, index: Double, m: Long?
    ): Double? {
        // With no duration there is no estimate, so compareMagnitudes lets only the other file
        // win, if it has one.
        val ms = m ?: return null
        // An explicit bitrate comes first. Otherwise the midpoint of min and max is used, for
        // example 1000 and 3000 give 2000. With neither, there is no estimate.
        val bitrate = file.bitrate?.toDouble() ?: run {
            val maxBitrate = file.maxBitrate
            val minBitrate = file.minBitrate
            if (maxBitrate != null && minBitrate != null) {
                (maxBitrate.toDouble() + minBitrate) / 2.0
            } else null
        } ?: return null
        // Bitrate divided by 8192, scaled by the duration in seconds (ms/1000).
        val estimated = bitrate / 8192 * (ms / 1000.0)
        // Example: bitrate 4096 over 10000 ms gives 4096 / 8192 * 10 = 5.0, and with index 3.0 the
        // delta is 2.0.
        return estimated - index
    }

    private fun compareHasJs(
        a: IconData, b: IconData
    ): Pair<Boolean, Boolean> {
        val aJs = a.resources.firstOrNull { isWebItem(it) } != null
        val bJs = b.resources.firstOrNull { isWebItem(it) } != null
        return aJs to bJs
    }

    private fun compareMagnitudes(a: Double?, b: Double?): Pair<Boolean, Boolean> {
        // When a side has no data, only the side with data wins.
        if (a == null || b == null) return (a != null) to (b != null)
        // An exact tie counts as a win for both sides.
        if (a == b) return true to true
        // Equal magnitudes with opposite signs go to the negative side, so -2 against 2 gives
        // (true, false).
        if (abs(a) == abs(b)) return (a < 0) to (b < 0)
        // The closer-to-zero magnitude wins.
        return if (abs(a) < abs(b)) true to false else false to true
    }

    private fun crossProduct(
        ax: Int?, ay: Int?, bx: Int?, by: Int?
    ): Double? {
        // Any missing or zero dimension yields null, which compareMagnitudes treats as no data for
        // that side.
        if (ax == null || ax == 0) return null
        if (ay == null || ay == 0) return null
        if (bx == null || bx == 0) return null
        if (by == null || by == 0) return null
        // Area difference: a 300x250 slot against 320x240 content gives 75000 - 76800 = -1800.
        return ax.toDouble() * ay - bx.toDouble() * by
    }

    private fun ratioDifference(
        ax: Int?, ay: Int?, bx: Int?, by: Int?
    ): Double? {
        if (ax == null || ax == 0) return null
        if (ay == null || ay == 0) return null
        if (bx == null || bx == 0) return null
        if (by == null || by == 0) return null
        // Aspect ratio difference: 16x9 against 4x3 content gives about 1.778 - 1.333 = 0.444.
        return ax.toDouble() / ay - bx.toDouble() / by
    }

    private fun isWebItem(sc: ResourceBase): Boolean = sc is ResourceHandle

    /** Higher sort value = preferred. */
    private fun typeSortValue(sc: ResourceBase): Int = when (sc) {
        is ResourceHolder2 -> 4
        is ResourceHandle -> if (sc.resource.b == CreativeType2.JS) 3 else 2
        is ResourceHolder3 -> 1
    }

    private fun compareTypes(sc1: ResourceBase, sc2: ResourceBase): Int {
        // The arguments are swapped so that higher sort values come first.
        return typeSortValue(sc2).compareTo(typeSortValue(sc1))
    }

    fun compareByScore(j: ViewTrackingInfo, j1: ViewTrackingInfo): Int {
        return compareTypes(j.adResource, j1.adResource)
    }
}
