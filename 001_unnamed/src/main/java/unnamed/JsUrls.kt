/*
 * Holds two optional script URLs, each null when absent or blank.
 */
package unnamed

data class JsUrls(
    val adView: String?,
    val landingPage: String?,
)
