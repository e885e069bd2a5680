/*
 * Immutable snapshot of renderer settings: kill switch, logging, templates, customer, bidder and
 * creative overrides, script URLs and browser timer.
 */
package unnamed

data class RendererConfig(
    val killSwitch: Boolean,
    val loggingEndpoint: String?,
    val logs: Map<String, Any?>,
    val templates: List<Template>,
    val customerOverrides: List<CustomerOverride>,
    val bidderAdapterOverrides: Map<String, BidderAdapterOverride>,
    val cridOverrides: Map<String, List<Template>>,
    val jsUrls: JsUrls?,
    val browserOffsetTimerMs: Int
)
