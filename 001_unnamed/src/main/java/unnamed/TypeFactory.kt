/*
 * Zero-argument function that builds a fresh StaticAdRenderer on every call, shared through one
 * companion instance.
 */
package unnamed

class TypeFactory : () -> StaticAdRenderer {
    override fun invoke() = StaticAdRenderer()
    companion object {
        val instance = TypeFactory()
    }
}
