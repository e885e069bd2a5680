/*
 * Fetches a renderer configuration over HTTP and resolves per-ad control maps from it. fetchConfig
 * sends orientation, screen pixels and device model through ConfigApi, and on success replaces
 * config. On an HTTP, network or parse failure the previous config stays and an AdResponse flagged
 * false carries diagnostics. selectTemplate reads config and overrides at call time, so it sees
 * whatever the last successful fetch stored, or the empty initial config.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject

class AdLoader(
    private val context: Context,
    baseUrl: String?,
) {

    /**
     * Without a baseUrl the built-in endpoint is used.
     */
    private val configApi = ConfigApi(baseUrl ?: "https://config.example/adserving/renderer/v1/adservingview")

    @Volatile
    var config: RendererConfig =
        RendererConfig(false, null, emptyMap(), emptyList(), emptyList(), emptyMap(), emptyMap(), null, 1000)

    /**
     * Applied last in selectTemplate, so its keys beat every layer; a null value replaces the key
     * rather than removing it.
     */
    @Volatile
    var overrides: Map<String, Any?> = emptyMap()

    // ── Main entry ──────────────────────────────────────────────────────────

    suspend fun fetchConfig(cid: String?, rendererVersion: String?): AdResponse {
        val appContext = context.applicationContext
        // Any orientation other than landscape, including undefined, is reported as portrait.
        val orientation =
            if (appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }
        val dm = appContext.resources.displayMetrics
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels

        // Device and screen details sent along with the config request
        val params = ConfigRequestParams(
            cid = cid,
            rendererVersion = rendererVersion,
            model = Build.MODEL ?: "",
            orientation = orientation,
            scrWidth = screenWidth,
            scrHeight = screenHeight,
        )

        // Used as an expression, so these branches cover every result ConfigApi returns.
        return when (val result = configApi.fetchConfig(params)) {
            is TimedHttpError -> {
                MNetLogger.e("ConfigManager", "Config fetch failed: HTTP ${result.code} (${result.elapsedMs}ms)")
                // HTTP errors record only the status code and time, with no response size.
                AdResponse(false, OtaFetchDiagnostics(HttpStatusError(result.code), null, result.elapsedMs))
            }

            is NetworkError2 -> {
                MNetLogger.e("ConfigManager", "Config fetch network error: ${result.cause} (${result.elapsedMs}ms)")
                AdResponse(false, OtaFetchDiagnostics(NetworkError, null, result.elapsedMs))
            }

            is SuccessResult -> {
                // Parsing finishes before config is assigned, so a malformed body leaves the old
                // config in place.
                val parsed: RendererConfig = try {
                    JsonConfigParser.parseConfig(JSONObject(result.body))
                } catch (e: Exception) {
                    MNetLogger.e("ConfigManager", "Failed to parse fetched config: ${e.message}")
                    // Reporting failures are swallowed
                    runCatching {
                        // A null reportCallback skips reporting.
                        ErrorLogHooks.reportCallback?.invoke(e, "ConfigManager.parseConfig")
                    }
                    // This return exits fetchConfig from inside the catch, skipping the assignment
                    // below; the byte count is still reported.
                    return AdResponse(false, OtaFetchDiagnostics(ParseErrorResult, result.responseBytes, result.elapsedMs))
                }
                // A single reference swap, so readers get either the whole old or whole new
                // config.
                config = parsed
                MNetLogger.i(
                    "ConfigManager",
                    "Config updated in ${result.elapsedMs}ms: ${parsed.templates.size} templates, kill_switch=${parsed.killSwitch}",
                )
                AdResponse(true, OtaFetchDiagnostics(OkResult, result.responseBytes, result.elapsedMs))
            }
        }
    }

    // ── Priority resolution ─────────────────────────────────────────────────

    fun selectTemplate(
        placement: String,
        format: String,
        screenSize: String?,
        supplyName: String?,
        creativeScore: String?,
    ): ResolvedControls {
        // The first match in list order wins. Empty sizes match any screenSize, even null;
        // otherwise a null screenSize never matches.
        val template = config.templates.firstOrNull {
            it.placement == placement && it.format == format && (it.sizes.isEmpty() || screenSize in it.sizes)
        }

        // Layers, lowest priority first: defaults, template, bidder, customer, crid, overrides
        val resolved = mutableMapOf<String, Any?>()
        // Example: defaults {a:1,b:1}, template {b:2}, customer {b:3,c:3}, overrides {c:null}
        // resolve to {a:1,b:3,c:null}.
        resolved.putAll(defaultConfig.value)

        if (template != null) resolved.putAll(template.controls)

        // These stay null when a layer isn't found, and the logs below print that as miss.
        var bidderOverrideFields: Int? = null
        var customerOverrideFields: Int? = null
        var cridOverrideFields: Int? = null

        if (template != null) {
            // Needs a non-null supplyName and an entry for the matched templateId; the first such
            // entry is used.
            val bidderOverride = supplyName?.let { config.bidderAdapterOverrides[it] }
                ?.find { it.templateId == template.templateId }
            if (bidderOverride != null) {
                resolved.putAll(bidderOverride.controls)
                bidderOverrideFields = bidderOverride.controls.size
            }
            // Customer overrides are matched by templateId alone, with no extra key.
            val customerOverride = config.customerOverrides.find { it.templateId == template.templateId }
            if (customerOverride != null) {
                resolved.putAll(customerOverride.controls)
                customerOverrideFields = customerOverride.controls.size
            }
            // creativeScore is the key into the crid map.
            val cridOverride = creativeScore?.let { config.cridOverrides[it] }
                ?.find { it.templateId == template.templateId }
            if (cridOverride != null) {
                resolved.putAll(cridOverride.controls)
                cridOverrideFields = cridOverride.controls.size
            }
        }

        resolved.putAll(overrides)

        if (template != null) {
            MNetLogger.i("ConfigManager", "matched template ${template.templateId} (${template.templateName})")
        } else {
            MNetLogger.i("ConfigManager", "no matching template — using defaults only")
        }
        MNetLogger.i("ConfigManager", "  defaults: ${defaultConfig.value.size} fields")
        if (template != null) {
            MNetLogger.i("ConfigManager", "  template: ${template.controls.size} fields")
            MNetLogger.i("ConfigManager", "  bidder[${supplyName ?: "-"}]: ${bidderOverrideFields?.let { "$it fields" } ?: "miss"}")
            MNetLogger.i("ConfigManager", "  customer: ${customerOverrideFields?.let { "$it fields" } ?: "miss"}")
            MNetLogger.i("ConfigManager", "  crid[${creativeScore ?: "-"}]: ${cridOverrideFields?.let { "$it fields" } ?: "miss"}")
        }

        // A null templateId signals that only defaults and overrides were applied.
        return ResolvedControls(
            templateId = template?.templateId,
            controls = resolved,
        )
    }

}
