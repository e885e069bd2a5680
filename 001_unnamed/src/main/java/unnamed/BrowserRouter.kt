/*
 * Routes a landing-page click. The URL must have an http or https scheme and arrive at least 500
 * ms after the last accepted click; its scheme then picks a route. HTTP routes open
 * MNetBrowserActivity when the config's landing-page target names one of the two in-app browsers,
 * and an ACTION_VIEW intent otherwise. Other routes are passed to UrlSchemeRouter.openUrl or only
 * logged. The only shared state is the time of the last accepted click.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import net.almenex.renderer.creative.browser.MNetBrowserActivity
import net.almenex.renderer.logging.MNetLogger

/**
 * Landing-page URL validator, debouncer, and router.
 *
 * Only http/https URLs pass the initial check; clicks arriving within
 * [DEBOUNCE_MS] of the previous one are ignored. The URL is then classified
 * by scheme and opened in the in-app browser, an external browser, or
 * handed to [UrlSchemeRouter.openUrl].
 */
object BrowserRouter {

    /**
     * Time of the last click that passed the debounce, on the elapsedRealtime clock; it starts at
     * 0, so the first click passes once uptime exceeds 500 ms.
     */
    @Volatile
    private var lastClickTime = 0L
    private const val DEBOUNCE_MS = 500L

    /** Schemes allowed through the router. */
    private val SAFE_SCHEMES = setOf("http", "https")

    fun route(
        browserConfig: BrowserConfig,
        context: Context,
        url: String,
    ) {
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme !in SAFE_SCHEMES) {
            MNetLogger.e("BrowserRouter", "Blocked unsafe URL scheme '$scheme': $url")
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Example: with the last accepted click at 1000 ms, a tap at 1300 gives 300 < 500 and is
        // dropped without moving the mark, while a tap at 1600 passes and becomes the new mark.
        if (now - lastClickTime < DEBOUNCE_MS) {
            MNetLogger.d("BrowserRouter", "Click debounced, ignoring rapid tap")
            return
        }
        lastClickTime = now

        // Classify the URL by its (lowercased) scheme; unparseable or missing schemes are UNKNOWN.
        val route = runCatching { Uri.parse(url).scheme }.getOrNull()
            ?.lowercase()
            ?.let {
                when (it) {
                    in UrlSchemeRouter.HTTP_SCHEMES -> SchemeRoute.HTTP
                    in UrlSchemeRouter.APP_SCHEMES -> SchemeRoute.NATIVE
                    in UrlSchemeRouter.BLOCKED_SCHEMES -> SchemeRoute.REJECTED
                    else -> SchemeRoute.UNKNOWN
                }
            } ?: SchemeRoute.UNKNOWN

        when (route) {
            SchemeRoute.HTTP -> {
                val target = browserConfig.landingPageTarget
                MNetLogger.i("BrowserRouter", "Routing to '$target': $url")
                if (target == "mnet-browser1" ||
                    target == "mnet-browser2"
                ) {
                    val closeDelay = browserConfig.closeDelayMs
                    val jsUrl = browserConfig.landingPageJsUrl

                    val intent =
                        Intent(context, MNetBrowserActivity::class.java).apply {
                            putExtra("extra_url", url)
                            putExtra("extra_close_delay_ms", closeDelay)
                            if (jsUrl != null) {
                                putExtra("extra_js_url", jsUrl)
                            }
                            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that
                            // is not an Activity, such as the application context.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    context.startActivity(intent)
                } else {
                    // startActivity throws when no app handles the intent; the error is logged and
                    // the click is dropped.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        MNetLogger.e("BrowserRouter", "Failed to open external browser: $e")
                    }
                }
            }

            SchemeRoute.NATIVE -> {
                MNetLogger.i("BrowserRouter", "Routing native scheme externally: $url")
                UrlSchemeRouter.openUrl(context, url)
            }

            SchemeRoute.REJECTED -> {
                MNetLogger.i("BrowserRouter", "Rejected click on unsafe scheme: $url")
            }

            SchemeRoute.UNKNOWN -> {
                MNetLogger.i("BrowserRouter", "Routing unknown scheme externally: $url")
                UrlSchemeRouter.openUrl(context, url)
            }
        }
    }
}
