/*
 * Placement an ad is rendered in.
 */
package net.almenex.renderer.internal

enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
}
