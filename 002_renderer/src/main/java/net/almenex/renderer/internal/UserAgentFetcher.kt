/*
 * Resolves the device user agent when run: reads the WebView default, and keeps a locally built
 * string instead if that throws, is blank, or contains "UNAVAILABLE".
 */
package net.almenex.renderer.internal

import android.content.Context
import android.webkit.WebSettings
import net.almenex.renderer.logging.MNetLogger

class UserAgentFetcher(private val context: Context) : Runnable {

    override fun run() {
        var ua: String? = null
        try {
            ua = WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            MNetLogger.e(
                "UserAgentFetcherTask",
                "Failed to get user agent: ${e.message}"
            )
        }
        if (ua.isNullOrBlank() || ua.contains("UNAVAILABLE")) {
            ua = UserAgent.buildUserAgent()
        }
        userAgent = ua
    }

    companion object {
        /**
         * Starts with the built string so readers have a value before run completes.
         */
        @JvmField
        @Volatile
        var userAgent: String = UserAgent.buildUserAgent()
    }
}
