/*
 * The VAST <Tracking event="..."> names the parser maps; any other name has no entry.
 */
package net.almenex.renderer.internal

enum class TrackingEventType {
    CreativeView, Start, Resume, FirstQuartile, Midpoint, ThirdQuartile, Progress, Rewind, UnMute,
    PlayerExpand, Complete, CloseLinear, Mute, Skip, PlayerCollapse, Pause,
}
