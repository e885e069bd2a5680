/*
 * Ad event record where only eventType is required; other fields default to empty or null.
 */
package net.almenex.renderer

data class MNetAdEvent(
    val eventType: String,
    val format: String = "",
    val adUnitCode: String = "",
    val duration: Long? = null,
    val reason: String? = null,
    val message: String? = null
)
