/*
 * Holds the renderer configuration fetched from a config endpoint and merges it into per-placement
 * player controls. fetchConfig sends the app's package name, device model, screen size and
 * orientation. Only a parsed success replaces the whole config, in one volatile write. Any failure
 * keeps the previous config and reports the reason through RefreshOutcome. resolveConfig reads the
 * current config and stacks defaults, a matched template, bidder, customer and crid overrides,
 * then defaultOverrides, and each later layer replaces keys from the earlier ones.
 */
package net.almenex.renderer.internal

import android.content.Context
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

internal class AdConfigManager(
    private val context: Context,
    baseUrl: String?,
) {
    /**
     * Assigned only in fetchConfig, after a parse succeeds, and volatile so resolveConfig on other
     * threads sees the latest assignment; this initial value stays in use until then.
     */
    @Volatile
    var config: RendererConfig = RendererConfig(
        false,
        null,
        emptyMap(),
        emptyList(),
        emptyList(),
        emptyMap(),
        emptyMap(),
        null,
        1000,
    )

    /**
     * Applied last in resolveConfig, so its keys win over defaults, template and every override,
     * and volatile so writes reach resolveConfig on other threads.
     */
    @Volatile
    var defaultOverrides: Map<String, Any> = emptyMap()

    /**
     * Uses the given base URL, or a built-in one when baseUrl is null.
     */
    private val endpointClient = ConfigApi(
        baseUrl ?: "https://ems-cdn.example/adserving/renderer/v1/adservingview",
    )

    /**
     * Makes one request and maps its result to a RefreshOutcome; only a Success whose body parses
     * changes state.
     */
    suspend fun fetchConfig(cid: String, sdkVersion: String): RefreshOutcome {
        val appContext = context.applicationContext
        // Any orientation other than landscape, including an undefined one, is sent as portrait.
        val orientation = if (appContext.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        ) "landscape" else "portrait"
        val dm = appContext.resources.displayMetrics
        val app = appContext.packageName
        // A null model falls back to an empty string, so the request always carries a value.
        val devicemodel = android.os.Build.MODEL ?: ""

        val result = endpointClient.fetchConfig(
            ConfigRequestParams(
                cid = cid, appBundleId = app, sdkVersion = sdkVersion, deviceName = devicemodel,
                screenOrientation = orientation,
                screenWidth = dm.widthPixels, screenHeight = dm.heightPixels,
            ),
        )

        return when (result) {
            is TimedHttpError -> {
                MNetLogger.e("ConfigManager", "Config fetch failed: HTTP ${result.code} (${result.elapsedMs}ms)")
                // HTTP and network failures have no response size, so responseSizeBytes is null,
                // and the config is left unchanged.
                RefreshOutcome(
                    success = false,
                    diagnostics = OtaFetchDiagnostics(
                        status = HttpError(result.code),
                        responseBytes = null,
                        elapsedMs = result.elapsedMs,
                    ),
                )
            }

            is NetworkError -> {
                MNetLogger.e(
                    "ConfigManager",
                    "Config fetch network error: ${result.cause} (${result.elapsedMs}ms)",
                )
                RefreshOutcome(
                    success = false,
                    diagnostics = OtaFetchDiagnostics(
                        status = NetworkErrorResult.INSTANCE,
                        responseBytes = null,
                        elapsedMs = result.elapsedMs,
                    ),
                )
            }

            else -> { result as SuccessResult
                // Any failure, whether in the JSON constructor or in ConfigParser, ends in
                // ParseError with the received size and keeps the old config.
                val parsed = try {
                    val json = JSONObject(result.body)
                    ConfigParser.parseConfig(json)
                } catch (e: Exception) {
                    MNetLogger.e("ConfigManager", "Failed to parse fetched config: ${e.message}")
                    // runCatching keeps an exception thrown by the fallback handler from escaping,
                    // and the handler is skipped when unset.
                    runCatching { CoroutineHandlers.fallbackHandler?.invoke(e, "ConfigManager.parseConfig") }
                    // Returns from fetchConfig itself, so the config assignment below is not
                    // reached.
                    return RefreshOutcome(
                        success = false,
                        diagnostics = OtaFetchDiagnostics(
                            status = ParseError.INSTANCE,
                            responseBytes = result.responseBytes,
                            elapsedMs = result.elapsedMs,
                        ),
                    )
                }
                // A single volatile write of the fully parsed config.
                this.config = parsed
                MNetLogger.i(
                    "ConfigManager",
                    "Config updated in ${result.elapsedMs}ms: ${parsed.templates.size} templates, kill_switch=${parsed.killSwitch}",
                )
                RefreshOutcome(
                    success = true,
                    diagnostics = OtaFetchDiagnostics(
                        status = OkResult.INSTANCE,
                        responseBytes = result.responseBytes,
                        elapsedMs = result.elapsedMs,
                    ),
                )
            }
        }
    }

    /**
     * Builds the control map for one ad from the current config. Precedence from lowest to highest
     * is player defaults, template controls, bidder override, customer override, crid override,
     * then defaultOverrides. The three overrides apply only when a template matched and their
     * templateId equals that template's id.
     */
    fun resolveConfig(
        placement: String,
        format: String,
        size: String?,
        bidder: String?,
        crid: String?,
    ): ResolvedControls {
        // One read of the volatile config, so the template and every override come from the same config.
        val config = this.config
        // The first matching template wins. Placement and format must match exactly, and size is
        // ignored for video, when size is null or when the template lists no sizes. For example,
        // size "300x250" fails against sizes ["320x50"] but passes against an empty list.
        val template = config.templates.find { tpl ->
            tpl.placement == placement &&
                tpl.format == format &&
                (
                    format == "video" || size == null ||
                        tpl.sizes.isEmpty() || size in tpl.sizes
                    )
        }

        // Keeps insertion order, and a key keeps its first position even when a later layer
        // replaces its value.
        val controls = linkedMapOf<String, Any>()

        // These counters only feed the log lines below and do not affect the result.
        var tplSize = 0
        var bidderMatch = false
        var bidderSize = 0
        var custSize: Int? = null
        var cridMatch = false
        var cridSize = 0

        controls.putAll(DefaultPlayerConfig.defaultsLazy.value)

        if (template != null) {
            tplSize = template.controls.size
            controls.putAll(template.controls)

            // Bidder overrides are looked up by bidder name, then picked by template id; a null
            // bidder skips this layer.
            bidder?.let { b ->
                config.bidderAdapterOverrides[b]
                    ?.firstOrNull { it.id == template.id }
                    ?.let {
                        controls.putAll(it.controls)
                        bidderMatch = true
                        bidderSize = it.controls.size
                    }
            }

            // Customer overrides are not keyed by bidder or crid, and the first one for this
            // template applies.
            config.customerOverrides.firstOrNull { it.id == template.id }?.let {
                controls.putAll(it.controls)
                custSize = it.controls.size
            }

            // Runs after the customer layer, so a crid override replaces customer values for the
            // same key; a null crid skips it.
            crid?.let { c ->
                config.cridOverrides[c]
                    ?.firstOrNull { it.id == template.id }
                    ?.let {
                        controls.putAll(it.controls)
                        cridMatch = true
                        cridSize = it.controls.size
                    }
            }
        }

        // Runs even when no template matched, so defaultOverrides always sit on top of the
        // defaults.
        controls.putAll(defaultOverrides)

        val sizeStr = if (size != null) " $size" else ""
        // Example: placement "p", format "banner" and size "300x250" give "p/banner 300x250", and
        // a null size gives "p/banner".
        val key = "$placement/$format$sizeStr"

        if (template != null) {
            MNetLogger.i("ConfigManager", "$key → matched template ${template.id} (${template.name})")
        } else {
            MNetLogger.i("ConfigManager", "$key → no matching template, using defaults only")
        }
        MNetLogger.i("ConfigManager", "  defaults: ${DefaultPlayerConfig.defaultsLazy.value.size} fields")
        if (template != null) {
            MNetLogger.i("ConfigManager", "  template: $tplSize fields")
            MNetLogger.i(
                "ConfigManager",
                "  bidder[${bidder ?: "-"}]: ${if (bidderMatch) "$bidderSize fields" else "miss"}",
            )
            MNetLogger.i(
                "ConfigManager",
                "  customer: ${if (custSize != null) "$custSize fields" else "miss"}",
            )
            MNetLogger.i(
                "ConfigManager",
                "  crid[${crid ?: "-"}]: ${if (cridMatch) "$cridSize fields" else "miss"}",
            )
        }

        // templateId is null when no template matched.
        return ResolvedControls(
            controls = controls,
            templateId = template?.id,
        )
    }
}
