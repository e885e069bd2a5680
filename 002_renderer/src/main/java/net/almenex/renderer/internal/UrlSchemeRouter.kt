/*
 * Sorts URLs into HTTP, native-app, rejected or unknown scheme groups, and opens a URL with an
 * ACTION_VIEW intent in a new task. classifyScheme lowercases the parsed scheme and checks the
 * three fixed sets in order. When no app resolves a market URL, openUrl rewrites it to a Play
 * Store HTTPS address and tries once more. Failures are logged and never thrown to the caller.
 */
package net.almenex.renderer.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.almenex.renderer.logging.MNetLogger
import java.util.Locale

internal object UrlSchemeRouter {

    /** Web URL schemes. */
    val HTTP_SCHEMES = setOf("http", "https")

    /**
     * Native Android intent schemes that open another app.
     */
    val NATIVE_SCHEMES = setOf("tel", "sms", "mailto", "geo", "market")

    /**
     * Schemes that must be rejected outright.
     */
    val REJECTED_SCHEMES = setOf(
        "javascript",
        "file",
        "content",
        "intent",
        "data",
        "about",
        "blob",
        "jar"
    )

    /**
     * A URL with no scheme, such as a relative path, gives UNKNOWN, as does any scheme outside the
     * three sets.
     */
    fun classifyScheme(url: String): UrlScheme {
        val rawScheme = runCatching { Uri.parse(url).scheme }.getOrNull()
            ?: return UrlScheme.UNKNOWN

        // Locale.ROOT keeps lowercasing the same on every device locale, so "HTTPS" still matches
        // "https".
        val scheme = rawScheme.lowercase(Locale.ROOT)
        return when {
            scheme in HTTP_SCHEMES -> UrlScheme.HTTP
            scheme in NATIVE_SCHEMES -> UrlScheme.NATIVE
            scheme in REJECTED_SCHEMES -> UrlScheme.REJECTED
            else -> UrlScheme.UNKNOWN
        }
    }

    fun openUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Starting an activity from a Context that is not an Activity needs this flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can handle this URL scheme (e.g. custom deep link).
            // Try market:// → convert to play.google.com HTTPS as best fallback.
            val parsed = runCatching { Uri.parse(url) }.getOrNull()
            val fallbackUrl = when {
                parsed != null && parsed.scheme?.lowercase(Locale.ROOT) == "market" -> {
                    // market://details?id=X  or  market://search?q=...
                    val segment = parsed.authority.takeIf { it != null }
                    if (segment != null) {
                        val path = if (segment == "details") "apps/details" else segment
                        val query = parsed.query.takeIf { !it.isNullOrEmpty() }?.let { "?$it" } ?: ""
                        "https://play.google.com/store/$path$query"
                    } else null
                }
                else -> null
            }
            if (fallbackUrl != null) {
                try {
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(fallbackIntent)
                    MNetLogger.i("UrlSchemeRouter", "market:// not resolvable, fell back to $fallbackUrl")
                } catch (e: Exception) {
                    MNetLogger.e("UrlSchemeRouter", "Market fallback failed: $e")
                }
            } else {
                MNetLogger.i("UrlSchemeRouter", "No app resolves $url")
            }
        } catch (e: Exception) {
            // Any other failure to start the activity is logged here.
            MNetLogger.e("UrlSchemeRouter", "Failed to open $url: $e")
        }
    }
}
