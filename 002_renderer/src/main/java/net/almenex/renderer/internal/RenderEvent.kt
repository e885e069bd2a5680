/*
 * Ad events sent by EventLogger.logAdEvent. The name is the key of the event's entry in the
 * config's `logs` map; the label is the event id (evtid) of the tracking URL.
 */
package net.almenex.renderer.internal

enum class RenderEvent(val label: String) {
    RENDER_REQUEST("render_request"),
    RENDER_SUCCESS("render_success"),
    RENDER_ERROR("render_error"),
    RENDER_CLICK("render_click"),
    RENDER_VIEW("render_view"),
    RENDER_IMPRESSION("render_impression"),
    RENDER_UNRENDER("render_unrender"),
    VIDEO_EVENT("video_event"),
}
