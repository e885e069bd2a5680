/*
 * Exposes a constructor reference that creates a new MraidAdRenderer on every call.
 */
package net.almenex.renderer.internal

internal object ObjectFactory {
    val instance: () -> MraidAdRenderer = ::MraidAdRenderer
}
