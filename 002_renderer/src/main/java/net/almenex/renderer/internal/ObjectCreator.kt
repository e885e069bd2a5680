/*
 * Shares a factory that builds a new MraidAdRenderer on each call.
 */
package net.almenex.renderer.internal

internal object ObjectCreator {
    internal val FACTORY: () -> MraidAdRenderer = ::MraidAdRenderer
}
