package unnamed

/**
 * Constructor reference that creates [MraidAdRenderer] instances.
 */
object MraidAdRendererFactory {

    /**
     * Each invocation builds a new MraidAdRenderer, so no instance is shared.
     */
    val FACTORY: () -> MraidAdRenderer = ::MraidAdRenderer
}
