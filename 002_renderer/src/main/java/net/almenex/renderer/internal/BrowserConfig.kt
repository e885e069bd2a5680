/*
 * Holds landing-page settings: a target, a close delay in milliseconds and an optional script URL.
 */
package net.almenex.renderer.internal

data class BrowserConfig(
    val landingPageTarget: String,
    val closeDelayMs: Int,
    val landingPageJsUrl: String?,
)
