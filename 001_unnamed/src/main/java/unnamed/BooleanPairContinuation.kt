package unnamed

/**
 * Suspend body that pairs two [Boolean] flags.
 */
class BooleanPairContinuation {
    /**
     * Returns both flags unchanged, t as first and t2 as second.
     */
    suspend operator fun invoke(t: Boolean, t2: Boolean): Pair<Boolean, Boolean> {
        return Pair(t, t2)
    }
}
