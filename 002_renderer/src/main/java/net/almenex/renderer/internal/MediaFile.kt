/*
 * One parsed VAST <MediaFile>: its URL, MIME type, pixel size and bitrates (kbps; bitrate is
 * the declared one, minBitrate and maxBitrate the range). Absent attributes are null.
 */
package net.almenex.renderer.internal

data class MediaFile(
    val url: String,
    val type: String,
    val width: Int?,
    val height: Int?,
    val bitrate: Int?,
    val minBitrate: Int?,
    val maxBitrate: Int?,
)
