/*
 * Orders creatives by the pair of counts GeometryUtils.countOverlaps returns, putting the creative
 * with the higher count first. Both optional sizes are passed unchanged into every comparison.
 */
package net.almenex.renderer.internal

internal class PriorityOrder(rootViewSize: Int?, renderSurfaceSize: Int?) :
    Comparator<Creative> {

    private val rootViewSize: Int? = rootViewSize
    private val renderSurfaceSize: Int? = renderSurfaceSize

    override fun compare(a: Creative, b: Creative): Int {
        val (firstCount, secondCount) = GeometryUtils.countOverlaps(a, b, rootViewSize, renderSurfaceSize)
        // Descending order: the second count is compared against the first
        return secondCount.compareTo(firstCount)
    }
}
