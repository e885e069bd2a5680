/*
 * One parsed VAST <MediaFile>: its URL, MIME type, pixel size and bitrates (kbps; rate is the
 * declared bitrate, low and high the min and max bitrate). Absent attributes are null.
 */
package net.almenex.renderer.internal

data class CacheEntry(
    val url: String,
    val type: String,
    val startX: Int?,
    val startY: Int?,
    val rate: Int?,
    val low: Int?,
    val high: Int?,
)
