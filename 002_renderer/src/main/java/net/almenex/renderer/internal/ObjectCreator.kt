/*
 * Shares a factory that builds a new StateHolder on each call.
 */
package net.almenex.renderer.internal

internal object ObjectCreator {
    internal val FACTORY: () -> StateHolder = ::StateHolder
}
