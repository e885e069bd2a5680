/*
 * A singleton factory that builds a new StaticAdRenderer on each invocation.
 */
package net.almenex.renderer.internal

internal object StaticAdRendererFactory : () -> StaticAdRenderer {
  override fun invoke() = StaticAdRenderer()
}
