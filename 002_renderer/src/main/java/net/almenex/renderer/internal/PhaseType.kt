/*
 * Phase of an interstitial session: the primary creative, then a companion or the end card.
 */
package net.almenex.renderer.internal

enum class PhaseType {
    PRIMARY,
    COMPANION,
    ENDCARD
}
