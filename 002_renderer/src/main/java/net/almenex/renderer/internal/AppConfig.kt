/*
 * Shared timing constants of the renderer. The VAST progress interval matches the 500 ms poll of
 * the player classes.
 */
package net.almenex.renderer.internal

internal object AppConfig {
    const val VAST_VIDEO_PROGRESS_INTERVAL_MS = 500L
}
