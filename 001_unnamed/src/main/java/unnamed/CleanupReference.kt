package unnamed

/**
 * When invoked, this callback releases the container it was given.
 */
class CleanupReference(private val container: VastMediaContainer) : () -> Unit {
    override operator fun invoke() {
          container.release  ()
    }
}
