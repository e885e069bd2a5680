package unnamed

// Creates a new VastAdRenderer on each call.
internal class ControllerFactory : () -> VastAdRenderer {
    override fun invoke() = VastAdRenderer()

    companion object {
        // This instance is shared, but each invoke still returns a new renderer.
        val FACTORY = ControllerFactory()
    }
}
