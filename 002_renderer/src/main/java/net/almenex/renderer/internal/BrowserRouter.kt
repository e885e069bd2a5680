/*
 * Routes a clicked URL. It is normalized and then classified by UrlSchemeRouter, and a rejected
 * scheme stops before the debounce clock is read. An accepted click within 500 ms of the previous
 * accepted click is dropped. Non-http schemes go to UrlSchemeRouter.openUrl, while http(s)
 * URLs go to the MNet browser activity, a custom tab or an ACTION_VIEW intent, chosen by
 * config.landingPageTarget.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.browser.customtabs.CustomTabsIntent
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.logging.MNetLogger

internal object BrowserRouter {

    /**
     * Holds the elapsedRealtime of the last click that passed both the scheme check and the
     * debounce; the volatile marker makes each write visible to other threads.
     */
    @Volatile private var lastClickMs = 0L
    private const val DEBOUNCE_MS = 500L

    /**
     * Opens [url] in the configured browser target.
     *
     * Debounces rapid calls to avoid double-open on fast double-tap.
     *
     * Scheme safety: only `http`/`https` navigate through the configured target;
     * rejected schemes are never launched and all other schemes are handed to the system.
     *
     * The MRAID browser and the external browser are always started with
     * `FLAG_ACTIVITY_NEW_TASK`; a custom tab gets it only for a non-Activity [context].
     */
    fun route(
        config: BrowserConfig,
        context: Context,
        url: String
    ) {
        val target = normalizeUrl(url)
        val scheme = UrlSchemeRouter.classifyScheme(target)
        if (scheme == UrlScheme.REJECTED) {
            MNetLogger.e("BrowserRouter", "Blocked unsafe URL scheme: $target")
            return
        }

        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the window.
        // Dropped taps leave lastClickMs unchanged: if the last accepted click was at 10000, a tap
        // at 10300 is ignored and one at 10500 passes.
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickMs < DEBOUNCE_MS) {
            MNetLogger.d("BrowserRouter", "Click debounced, ignoring rapid tap")
            return
        }
        lastClickMs = now

        // Non-http(s) schemes go to the system regardless of the landingPageTarget routing.
        if (scheme != UrlScheme.HTTP) {
            MNetLogger.i("BrowserRouter", "Routing non-http scheme externally: $target")
            UrlSchemeRouter.openUrl(context, target)
            return
        }

        MNetLogger.i("BrowserRouter", "Routing to '${config.landingPageTarget}': $target")
        when {
            // The target name is compared case-insensitively, and the JS extra is set only when a
            // JS URL is configured.
            config.landingPageTarget.equals("mnet-browser1", ignoreCase = true) -> {
                val count = MNetBrowserActivity.activeCount
                val delay = config.closeDelayMs
                val js    = config.landingPageJsUrl
                context.startActivity(
                    Intent(context, MNetBrowserActivity::class.java).apply {
                        putExtra("extra_url", target)
                        putExtra("extra_close_delay_ms", delay)
                        js?.let { putExtra("extra_js_url", it) }
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
            }
            config.landingPageTarget.equals("in-app-browser", ignoreCase = true) -> {
                config.landingPageJsUrl?.let {
                    MNetLogger.i("BrowserRouter", "landing page js is not injected into a custom tab: $it")
                }
                try {
                    val tab = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                    // Walks the ContextWrapper chain through baseContext until it finds an
                    // Activity; a context that is not a wrapper ends the walk with no match. An
                    // exception here is handled by the catch below.
                    val hostActivity = generateSequence(context) {
                        (it as? ContextWrapper)?.let { wrapper -> wrapper.baseContext!! }
                    }.firstOrNull { it is Activity } as? Activity
                    // A custom tab started from a non-Activity context needs a new task.
                    if (hostActivity == null) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    tab.launchUrl(context, Uri.parse(target))
                } catch (e: Exception) {
                    // No custom-tabs provider — fall back to an external browser.
                    MNetLogger.e("BrowserRouter", "No custom tabs provider, falling back to external browser: $e")
                    // Any failure while building or launching the tab ends in the external-browser
                    // path.
                    openExternal(context, target)
                }
            }
            else -> openExternal(context, target)
        }
    }

    /**
     * Trims surrounding whitespace, expands a scheme-relative (`//host/...`) form to `https:`,
     * and adds a missing `https://` scheme to a host-like value. Values with a scheme and
     * other values pass through unchanged.
     */
    fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("//")) return "https:$trimmed"
        // If Uri.parse throws, the value is treated as having no scheme.
        val hasScheme = runCatching { Uri.parse(trimmed).scheme != null }.getOrDefault(false)
        if (hasScheme) return trimmed
        val hostPart = trimmed.substringBefore('/')
        return if (hostPart.contains('.')) "https://$trimmed" else trimmed
    }

    /**
     * Always starts a new task, and a launch failure such as a missing handler is only logged.
     */
    private fun openExternal(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            MNetLogger.e("BrowserRouter", "Failed to open external browser: $e")
        }
    }
}
