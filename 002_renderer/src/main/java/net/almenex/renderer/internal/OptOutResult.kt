/*
 * Holds nullable sale and sharing opt-out integers; toString labels them as "Result".
 */
package net.almenex.renderer.internal

/**
 * Sale and sharing opt-out values.
 */
internal data class OptOutResult(
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
) {
    override fun toString(): String =
        "Result(saleOptOut=$saleOptOut, sharingOptOut=$sharingOptOut)"
}
