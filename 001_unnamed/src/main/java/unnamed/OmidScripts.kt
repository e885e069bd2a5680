package unnamed

import android.content.Context
import net.almenex.renderer.logging.MNetLogger

/**
 * Loads the OMSDK JS bundles from `assets/` once and caches them.
 */
internal object OmidScripts {

    @Volatile
    private var omsdkScript: String? = null

    @Volatile
    private var omidClientScript: String? = null

    @Volatile
    var loaded: Boolean = false

    /** Loads OMSDK JS bundle once. Throws on asset read failure. */
    fun loadOmsdkScript(context: Context): String {
        // Unsynchronized check-then-set: concurrent first calls may each read the asset, and the
        // later write replaces the cached copy. A read that throws caches nothing, so the next
        // call retries.
        return omsdkScript ?: run {
            val script = context.assets.open("omsdk-v1.js")
                .bufferedReader().use { it.readText() }
            omsdkScript = script
            MNetLogger.i(
                "OmidEngine",
                "loaded omsdk-v1.js from assets, ${script.length} chars"
            )
            script
        }
    }

    /** Loads the OMID verification client JS bundle once. Throws on asset read failure. */
    fun loadOmidClientScript(context: Context): String {
        // Same once-only caching as the OMSDK bundle: a failed read leaves the cache null and is
        // retried.
        return omidClientScript ?: run {
            val script = context.assets.open("omid-verification-client-v1.js")
                .bufferedReader().use { it.readText() }
            omidClientScript = script
            MNetLogger.i(
                "OmidEngine",
                "loaded omid-verification-client-v1.js from assets, ${script.length} chars"
            )
            script
        }
    }
}
