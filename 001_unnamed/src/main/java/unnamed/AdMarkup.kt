/*
 * Holds ad markup: a template, macro values, an optional click-through URL and view tracking URLs,
 * serving the macros as config.
 */
package unnamed

internal data class AdMarkup(
    val template: String,
    val macros: Map<String, String>,
    val ctaUrl: String?,
    val viewTrackingUrls: List<String>,
) : ConfigProvider() {
    override val config: Map<String, String> get() = macros

    override fun toString(): String =
        "Adm(template=$template, macros=$macros, ctaUrl=$ctaUrl, viewTrackingUrls=$viewTrackingUrls)"
}
