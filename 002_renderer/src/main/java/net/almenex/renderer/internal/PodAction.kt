/*
 * Next step for a pod: show the companion, show the end card, go to the next slot, or finish.
 */
package net.almenex.renderer.internal

enum class PodAction {
    SHOW_COMPANION,
    SHOW_END_CARD,
    NEXT_SLOT,
    FINISH
}
