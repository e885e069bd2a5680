/*
 * Load state of one preloaded pod slot.
 */
package net.almenex.renderer.internal

enum class LoadState {
    PENDING,
    LOADED,
    FAILED
}
