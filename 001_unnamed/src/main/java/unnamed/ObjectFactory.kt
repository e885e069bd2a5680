/*
 * Zero-argument function that builds a fresh VideoProgressTracker on every call, shared through
 * one companion instance.
 */
package unnamed

class ObjectFactory : () -> VideoProgressTracker {
    override fun invoke() = VideoProgressTracker()
    companion object {
        val instance = ObjectFactory()
    }
}
