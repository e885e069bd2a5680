package unnamed

/**
 * An [AdCreative] that carries companion ads.
 */
class CompanionHolder(
    val companions: List<CompanionInfo>,
) : AdCreative()
