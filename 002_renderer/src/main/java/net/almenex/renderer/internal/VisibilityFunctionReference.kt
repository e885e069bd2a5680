/*
 * Sets event tracking; when hidden, clears tracking state and reports its previous value.
 */
package net.almenex.renderer.internal

internal fun AdRenderContext.suspendVisibility(visible: Boolean) {
    trackEvents = visible
    val last = trackingEnabled
    if (!visible && last != null) {
        trackingEnabled = null
        onVisibilityChanged?.invoke(last)
    }
}
