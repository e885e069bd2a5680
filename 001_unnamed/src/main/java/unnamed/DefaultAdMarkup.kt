package unnamed

/**
 * Default markup configuration: macro values, an optional call-to-action URL
 * and the view tracking URLs.
 */
data class DefaultAdMarkup(
    val macros: Map<String, String>,
    val ctaUrl: String?,
    val viewTrackingUrls: List<String>,
) : ConfigProvider() {
    /**
     * Only the macros are exposed as config. ctaUrl and viewTrackingUrls are not part of it.
     */
    override fun getConfig(): Map<String, String> = macros

    override fun toString(): String =
        "Default(macros=$macros, ctaUrl=$ctaUrl, viewTrackingUrls=$viewTrackingUrls)"
}
