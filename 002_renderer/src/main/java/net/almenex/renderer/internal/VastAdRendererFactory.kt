/*
 * Singleton function object where each invoke() returns a new VastAdRenderer.
 */
package net.almenex.renderer.internal

/** Factory for creating [VastAdRenderer] instances. */
internal object VastAdRendererFactory : () -> VastAdRenderer {
    override fun invoke(): VastAdRenderer = VastAdRenderer()
}
