/*
 * Kind of creative an interstitial shows: a video or a display (HTML/MRAID) ad.
 */
package net.almenex.renderer.internal

enum class AdKind {
    VIDEO,
    DISPLAY
}
