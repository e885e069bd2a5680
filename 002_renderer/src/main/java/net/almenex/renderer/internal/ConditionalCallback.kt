/*
 * Passes a Boolean to one of two handlers, checking the condition again on every call.
 */
package net.almenex.renderer.internal

internal class ConditionalCallback(
    private val condition: () -> Boolean,
    private val onTrue: (Boolean) -> Unit,
    private val onFalse: (Boolean) -> Unit,
) {
    fun invoke(b: Boolean) = if (condition()) onTrue(b) else onFalse(b)
}
