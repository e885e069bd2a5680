/*
 * The two resting positions of the half-and-half landing panel: HALF below the video, and EXPANDED
 * covering it.
 */
package net.almenex.renderer.internal

enum class PanelState {
    HALF,
    EXPANDED,
}
