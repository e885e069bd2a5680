package unnamed

/**
 * Resolved browser configuration.
 */
internal data class BrowserConfig(
    val landingPageTarget: String,
    val closeDelayMs: Int,
    val landingPageJsUrl: String?
)
