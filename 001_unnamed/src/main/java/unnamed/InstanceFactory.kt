/*
 * Zero-argument function that builds a fresh MraidAdRenderer on every call, shared through one
 * companion instance.
 */
package unnamed

class InstanceFactory : () -> MraidAdRenderer {
    override fun invoke() = MraidAdRenderer()
    companion object {
        val instance = InstanceFactory()
    }
}
