/*
 * Wraps the pair OR in a suspending invoke operator, so instances are called like functions.
 */
package net.almenex.renderer.internal

/**
 * True when either value of the pair is true.
 */
internal class BooleanPairOr {
    suspend operator fun invoke(pair: Pair<Boolean, Boolean>): Boolean {
        return pair.first || pair.second
    }
}
