package unnamed

import android.content.Context
import android.webkit.WebView

/**
 * Built on the application context, so this view holds no reference to an activity.
 */
class DebuggableWebView(context: Context) : WebView(context.applicationContext) {
    var onBeforeDestroy: (() -> Unit)? = null

    init {
        // Remote debugging is only turned on for debuggable builds
        if ((0x2 and context.applicationInfo.flags) != 0) {
            // This switch is static and applies to every WebView in the process.
            setWebContentsDebuggingEnabled(true)
        }
    }
}
