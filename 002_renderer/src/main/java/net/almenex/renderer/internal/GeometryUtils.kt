/*
 * Scores two candidates against each other by counting, for each side, the pairwise tests it wins.
 * The tests are a product difference and a ratio difference against a tap point, media-layer
 * presence, and, for cache entries, a value estimated from a rate. compareMagnitudes decides each
 * test, and the tally helpers add the resulting flags to two IntRef counters. Comparators also
 * rank renderer events by layer type and candidates by their depth event.
 */
package net.almenex.renderer.internal

import kotlin.math.abs

internal object GeometryUtils {

    fun tallyFlags(
        ref0: kotlin.jvm.internal.Ref.IntRef,
        ref1: kotlin.jvm.internal.Ref.IntRef,
        flags: Pair<Boolean, Boolean>
    ) {
        // Each true flag adds one, so a tie where both flags are true credits both sides.
        if (flags.first) ref0.element++
        if (flags.second) ref1.element++
    }

    fun countOverlaps(event0: Creative, event1: Creative, tapX: Int?, tapY: Int?): Pair<Int, Int> {
        val ref0 = kotlin.jvm.internal.Ref.IntRef()
        val ref1 = kotlin.jvm.internal.Ref.IntRef()

        // product vs product
        var t = compareMagnitudes(
            crossProduct(event0.width, event0.height, tapX, tapY),
            crossProduct(event1.width, event1.height, tapX, tapY)
        ); tallyFlags(ref0, ref1, t)

        // ratio difference vs ratio difference
        t = compareMagnitudes(
            slopeDifference(event0.width, event0.height, tapX, tapY),
            slopeDifference(event1.width, event1.height, tapX, tapY)
        ); tallyFlags(ref0, ref1, t)

        // media-layer presence flags
        t = hasMediaLayers(event0, event1); tallyFlags(ref0, ref1, t)

        // Example: if side 0 wins both arithmetic tests and side 1 alone has a media layer, the
        // result is (2, 1).
        return ref0.element to ref1.element
    }

    /**
     * Only ContentSourceC counts as a media layer.
     */
    fun isMediaLayer(item: AbstractRendererEvent): Boolean = item is ContentSourceC

    fun hasMediaLayers(event0: Creative, event1: Creative): Pair<Boolean, Boolean> =
        event0.layers.any { isMediaLayer(it) } to event1.layers.any { isMediaLayer(it) }

    fun crossProduct(x0: Int?, y0: Int?, x1: Int?, y1: Int?): Double? {
        // Any null or zero coordinate makes the test inapplicable, which compareMagnitudes treats
        // as a loss.
        if (x0 == null || x0 == 0 || y0 == null || y0 == 0 ||
            x1 == null || x1 == 0 || y1 == null || y1 == 0
        ) return null
        // Example: point (3,4) with tap (2,5) gives 12 - 10 = 2.0.
        return x0.toDouble() * y0 - x1.toDouble() * y1
    }

    fun slopeDifference(x0: Int?, y0: Int?, x1: Int?, y1: Int?): Double? {
        // The zero check also keeps the divisions below from dividing by zero.
        if (x0 == null || x0 == 0 || y0 == null || y0 == 0 ||
            x1 == null || x1 == 0 || y1 == null || y1 == 0
        ) return null
        // Example: point (6,3) with tap (4,2) gives 2.0 - 2.0 = 0.0.
        return x0.toDouble() / y0 - x1.toDouble() / y1
    }

    /**
     * The value nearer zero wins, and a non-null value beats null. Both null gives (false, false)
     * and equal values give (true, true). At equal magnitude the negative value wins. Examples:
     * (1.0, -3.0) gives (true, false), and (2.0, -2.0) gives (false, true).
     */
    fun compareMagnitudes(a0: Double?, a1: Double?): Pair<Boolean, Boolean> {
        if (a0 == null || a1 == null) return (a0 != null) to (a1 != null)
        if (a0 == a1) return true to true
        if (abs(a0) != abs(a1)) {
            return if (abs(a0).compareTo(abs(a1)) < 0) true to false else false to true
        }
        return (a0 < 0) to (a1 < 0)
    }

    @JvmField val layerOrder: Comparator<AbstractRendererEvent> = Comparator { o1, o2 -> compareLayerPriority(o1, o2) }
    /**
     * Ranks are A 4, C with JS 3, other C 2 and B 1.
     */
    fun compareLayerPriority(a: AbstractRendererEvent, b: AbstractRendererEvent): Int {
        fun notCloseX(event: AbstractRendererEvent): Int = when (event) {
            is ContentSourceA -> 4
            is ContentSourceC -> { // media
                if (event.model.value == ResourceType.JS) 3 else 2
            }
            is ContentSourceB -> 1
        }
        // Comparing b against a sorts higher ranks first.
        return notCloseX(b).compareTo(notCloseX(a))
    }

    @JvmField val depthOrder: Comparator<Candidate> = Comparator { o1, o2 -> compareByDepth(o1, o2) }
    /**
     * Candidates sort by their depth event under layerOrder.
     */
    fun compareByDepth(first: Candidate, second: Candidate): Int = layerOrder.compare(first.resource, second.resource)

    /**
     * Behaves exactly like tallyFlags.
     */
    fun tallyFlagsAgain(
        ref0: kotlin.jvm.internal.Ref.IntRef,
        ref1: kotlin.jvm.internal.Ref.IntRef,
        flags: Pair<Boolean, Boolean>
    ) {
        if (flags.first) ref0.element++
        if (flags.second) ref1.element++
    }

    fun countOverlapsTimed(
        item0: MediaFile, item1: MediaFile, oX: Double, oY: Long?, tapX: Int?, tapY: Int?
    ): Pair<Int, Int> {
        val ref0 = kotlin.jvm.internal.Ref.IntRef()
        val ref1 = kotlin.jvm.internal.Ref.IntRef()
        // Uses rate, or else the mean of high and low. It returns null when oY is missing, or when
        // rate and either bound are missing.
        fun times(item: MediaFile): Double? {
            val offset = oY ?: return null
            val rate = item.bitrate?.toDouble() ?: run {
                val high = item.maxBitrate ?: return null
                val low = item.minBitrate ?: return null
                (high.toDouble() + low) / 2.0
            }
            // Example: rate 16384 and offset 2000 give 16384 / 8192 * 2.0 = 4.0, and with oX 1.5
            // the result is 2.5.
            val bytesDownloadedInOffsetSec = rate / 8192 * (offset / 1000.0)
            return bytesDownloadedInOffsetSec - oX
        }
        // product vs product
        val product0 = compareMagnitudes(
            crossProduct(item0.width, item0.height, tapX, tapY),
            crossProduct(item1.width, item1.height, tapX, tapY)
        ); tallyFlagsAgain(ref0, ref1, product0)

        // ratio difference vs ratio difference
        val ratio0 = compareMagnitudes(
            slopeDifference(item0.width, item0.height, tapX, tapY),
            slopeDifference(item1.width, item1.height, tapX, tapY)
        ); tallyFlagsAgain(ref0, ref1, ratio0)

        // magnitude vs magnitude
        val timed0 = compareMagnitudes(times(item0), times(item1)); tallyFlagsAgain(ref0, ref1, timed0)

        return ref0.element to ref1.element
    }
}
