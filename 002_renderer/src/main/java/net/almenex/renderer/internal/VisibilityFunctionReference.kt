/*
 * Locks or unlocks visibility handling; on unlock, the visibility recorded while locked is cleared
 * and replayed to onVisibilityChanged.
 */
package net.almenex.renderer.internal

internal fun AdRenderContext.suspendVisibility(visible: Boolean) {
    visibilityLocked = visible
    val last = isVisible
    if (!visible && last != null) {
        isVisible = null
        onVisibilityChanged?.invoke(last)
    }
}
