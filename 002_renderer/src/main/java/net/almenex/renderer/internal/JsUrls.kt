/*
 * Pairs two optional URL strings, either of which may be null.
 */
package net.almenex.renderer.internal

internal data class JsUrls(
    val adView: String?,
    val landingPage: String?,
)
