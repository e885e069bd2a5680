/*
 * Holds a linear creative's duration, media files, tracking list, extensions and icons; any
 * nullable field may be absent.
 */
package net.almenex.renderer.internal

class LinearCreative(
    val linear: OffsetSpec?,
    val duration: Long?,
    val mediaFiles: List<*>,
    val trackingList: List<*>,
    val extensions: VideoClicks?,
    val icons: List<*>
)
