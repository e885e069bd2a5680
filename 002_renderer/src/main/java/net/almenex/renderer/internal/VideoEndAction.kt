/*
 * What an interstitial does when its video completes: dismiss, show the companion, show the end
 * card, or stay on the last frame.
 */
package net.almenex.renderer.internal

enum class VideoEndAction {
    DISMISS,
    COMPANION,
    END_CARD,
    STAY
}
