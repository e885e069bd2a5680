package net.almenex.renderer.internal

/**
 * Each call to instance, or to the object itself, builds a new StaticAdRenderer through its
 * constructor.
 */
internal object StaticAdRendererFactory : () -> StaticAdRenderer {
    val instance: () -> StaticAdRenderer = ::StaticAdRenderer

    override fun invoke() = StaticAdRenderer()
}
