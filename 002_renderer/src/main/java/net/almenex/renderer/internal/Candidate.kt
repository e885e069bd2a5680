/*
 * One parsed VAST <Icon>: its apiFramework (id), its best resource, its IconClicks (click-through and
 * trackings) and its IconViewTracking URLs.
 */
package net.almenex.renderer.internal

class Candidate(
    @JvmField val id: String?,
    @JvmField val resource: AbstractRendererEvent,
    @JvmField val clickTracking: VideoClicks?,
    @JvmField val clickThrough: String?,
    @JvmField val viewTrackingUrls: List<String>,
)
