/*
 * The video player's state while a half-and-half landing is open, as reported to OMID and to the
 * playerExpand and playerCollapse trackers.
 */
package net.almenex.renderer.internal

internal enum class HalfAndHalfState {
    NORMAL,
    EXPANDED,
    COLLAPSED,
}
