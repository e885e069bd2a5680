/*
 * Pairs the two flags in argument order: hasInit first, then hasLeave.
 */
package net.almenex.renderer.internal

internal class BooleanPairMapper {
    fun combine(hasInit: Boolean, hasLeave: Boolean): Pair<Boolean, Boolean> = hasInit to hasLeave
}
