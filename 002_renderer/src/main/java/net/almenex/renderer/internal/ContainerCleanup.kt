/*
 * Wraps a VastContainerView's release call as a no-argument function value.
 */
package net.almenex.renderer.internal

internal class ContainerCleanup(private val container: VastContainerView) : () -> Unit {
    override operator fun invoke() {
          container.release  ()
    }
}
