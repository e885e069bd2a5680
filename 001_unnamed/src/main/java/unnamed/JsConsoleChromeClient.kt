/*
 * Sends WebView JavaScript console output to MNetLogger, tagged "StaticAdRenderer" and prefixed
 * "[JS]". Error messages are logged as errors and all others as debug.
 */
package unnamed

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import net.almenex.renderer.logging.MNetLogger

class JsConsoleChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val prefix = "[JS]"
        val message = "$prefix ${consoleMessage.message()}"
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            MNetLogger.e("StaticAdRenderer", message)
        } else {
            MNetLogger.d("StaticAdRenderer", message)
        }
        // Returning true marks the message as handled by this client.
        return true
    }
}
