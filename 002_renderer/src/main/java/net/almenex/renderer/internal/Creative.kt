/*
 * Holds a creative's optional width and height, text, click data, tracking events and layers.
 */
package net.almenex.renderer.internal

class Creative(
    val width: Int?, val height: Int?, @JvmField val text: String?, @JvmField val videoClicks: VideoClicks?,
    @JvmField val trackingEvents: List<TrackingEvent>, @JvmField val layers: List<AbstractRendererEvent>
)
