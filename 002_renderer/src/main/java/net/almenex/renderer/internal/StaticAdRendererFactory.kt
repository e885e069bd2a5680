package net.almenex.renderer.internal

/**
 * Each call to instance builds a new StaticAdRenderer through its constructor.
 */
object StaticAdRendererFactory {
    val instance: () -> StaticAdRenderer = ::StaticAdRenderer
}
