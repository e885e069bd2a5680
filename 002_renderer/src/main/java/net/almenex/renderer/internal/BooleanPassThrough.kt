/*
 * Implements a suspend (Boolean) -> Boolean that returns its argument unchanged.
 */
package net.almenex.renderer.internal

/**
 * Suspending identity function for a [Boolean]: returns its argument
 * immediately without suspending.
 */
internal class BooleanPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
