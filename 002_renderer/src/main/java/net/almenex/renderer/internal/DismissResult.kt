/*
 * Outcome of a dismiss request on an interstitial with an end card: dismiss it, or the end card
 * was swapped in instead.
 */
package net.almenex.renderer.internal

enum class DismissResult {
    DISMISS,
    SWAPPED_TO_ENDCARD
}
