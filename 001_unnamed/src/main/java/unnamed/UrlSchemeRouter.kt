/*
 * Opens an ad's click URL with an ACTION_VIEW intent in a new task, after refusing schemes in
 * BLOCKED_SCHEMES. When no activity can handle a market link, it retries on the Play Store
 * website. Every failure is logged rather than thrown to the caller.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale
import net.almenex.renderer.logging.MNetLogger

internal object UrlSchemeRouter {

    // Web schemes.
    val WEB_SCHEMES = setOf("http", "https")

    // Schemes handled by system apps.
    val APP_SCHEMES =
        setOf(
            "tel",
            "sms",
            "mailto",
            "geo",
            "market",
        )

    // Schemes considered unsafe to open.
    val BLOCKED_SCHEMES = setOf("javascript", "file", "content", "intent")

    fun openUrl(
        context: Context,
        url: String,
    ) {
        try {
            val uri = Uri.parse(url)
            // The scheme is lowercased so that "JavaScript:" is caught too. A URL with no scheme
            // gives null here and is not blocked.
            val requestedScheme = uri.scheme?.lowercase(Locale.ROOT)
            if (requestedScheme != null && requestedScheme in BLOCKED_SCHEMES) {
                MNetLogger.i("UrlSchemeRouter", "Not opening $url: scheme $requestedScheme is blocked")
                return
            }
            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    uri,
                ).apply {
                    // NEW_TASK is required when the context passed in is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Nothing handles the URL; a market:// link can still be opened on the Play Store website.
            val parsed = runCatching { Uri.parse(url) }.getOrNull()
            val scheme = parsed?.scheme?.lowercase(Locale.ROOT)
            val marketFallbackUrl =
                parsed?.authority
                    ?.takeIf { scheme == "market" }
                    ?.let { authority ->
                        val path =
                            if (authority == "details") "apps/details" else authority
                        val query = parsed?.query.orEmpty()
                        // A "?" is added only when there is a query, so an empty query adds
                        // nothing after the path.
                        val separator = if (query.isEmpty()) query else "?$query"
                        "https://play.google.com/store/$path$separator"
                    }

            if (marketFallbackUrl != null) {
                try {
                    val fallbackIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(marketFallbackUrl),
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    context.startActivity(fallbackIntent)
                    MNetLogger.i(
                        "UrlSchemeRouter",
                        "market:// not resolvable, fell back to $marketFallbackUrl",
                    )
                } catch (e: Exception) {
                    MNetLogger.e("UrlSchemeRouter", "Market fallback failed: $e")
                }
            } else {
                MNetLogger.i("UrlSchemeRouter", "No app resolves $url")
            }
        } catch (e: Exception) {
            // Catches parse and start failures other than a missing handler, such as a
            // SecurityException from startActivity.
            MNetLogger.e("UrlSchemeRouter", "Failed to open $url: $e")
        }
    }
}
