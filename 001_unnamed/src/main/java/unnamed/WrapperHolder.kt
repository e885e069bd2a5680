package unnamed

/**
 * An [AdUnit] that carries a VAST wrapper.
 */
class WrapperHolder(val wrapper: VastAdData) : AdUnit()
