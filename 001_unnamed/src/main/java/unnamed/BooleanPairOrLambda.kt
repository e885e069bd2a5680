/*
 * Suspending callable that returns true when either flag of the pair is true.
 */
package unnamed

import kotlin.Pair

class BooleanPairOrLambda {
    suspend operator fun invoke(modes: Pair<Boolean, Boolean>): Boolean {
        return modes.first || modes.second
    }
}
