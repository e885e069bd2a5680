/*
 * Collects the container's visibility: each value is recorded first, and passed on to
 * onVisibilityChanged only while visibility handling is not locked.
 */
package net.almenex.renderer.internal

internal class VisibleHandler(
    private val isLocked: () -> Boolean,
    private val recordVisible: (Boolean) -> Unit,
    private val onVisibilityChanged: (Boolean) -> Unit,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(visible: Boolean) {
        recordVisible(visible)
        if (!isLocked()) {
            onVisibilityChanged(visible)
        }
    }
}
