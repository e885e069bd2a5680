package net.almenex.renderer.internal

/**
 * crid, bdp and bidderId may be null; sz, placement and format are always present.
 */
data class RenderContext(
    val crid: String?,
    val sz: String,
    val bdp: Double?,
    val placement: String,
    val format: String,
    val bidderId: String?,
    val reqTid: String?
) {
    // declared outside the constructor, so it is not part of equals/hashCode/toString
    var extraPair: Pair<Int, Int>? = null

    // When this context was made, at render start; CallbackForwarder reports dtime from it.
    @JvmField val startElapsedRealtimeMillis: Long = android.os.SystemClock.elapsedRealtime()
}
