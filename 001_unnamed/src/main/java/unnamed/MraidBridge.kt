package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.plus
import org.json.JSONObject

internal class MraidBridge(
    context: Context,
    scope: CoroutineScope,
    private val onExternalClick: (String) -> Unit,
) {
    /**
     * Adds Main so coroutines launched here run on the main thread, where WebView must be used.
     */
    private val scope: CoroutineScope = scope + Dispatchers.Main
    private val eventFlow = MutableSharedFlow<Any>()
    private val eventFlowRef = eventFlow
    private val webViewRef = MraidWebView(context, PayloadHolder(this@MraidBridge))

    /**
     * Read once at construction from the web view.
     */
    val hasUnrecoverableError = webViewRef.hasUnrecoverableError

    fun evaluateScript(script: String) {
        // Quoting turns the script into a JS string literal, so quotes or newlines in it cannot
        // end the eval call early.
        val quotedScript = JSONObject.quote(script)
        // Runs the script in the top window and then recursively in every frame. Errors are
        // swallowed per frame, so one failing frame doesn't stop the rest.
        webViewRef.loadUrl(
            "javascript:(function(){function runIn(w){try{w.eval($quotedScript);}catch(e){}for(var i=0;i<w.frames.length;i++){try{runIn(w.frames[i]);}catch(e){}}}runIn(window);})();"
        )
    }

    fun notifyErrorEvent(command: PlayerCommand, msg: String) {
        evaluateScript("mraidbridge.notifyErrorEvent(${JSONObject.quote(command.name)}, ${JSONObject.quote(msg)})")
    }

    fun setState(state: MraidState) {
        evaluateScript("mraidbridge.setState(${JSONObject.quote(state.value)})")
    }

    fun sendScreenMetrics(screenMetrics: RectDpConverter) {
        val bounds = screenMetrics.boundsRect
        val window = screenMetrics.windowRect
        val screen = screenMetrics.screenRect
        val stable = screenMetrics.stableRect
        evaluateScript(
            """
            mraidbridge.setScreenSize(${bounds.width()},${bounds.height()});
            mraidbridge.setMaxSize(${window.width()},${window.height()});
            mraidbridge.setCurrentPosition(${screen.left},${screen.top},${screen.width()},${screen.height()});
            mraidbridge.setDefaultPosition(${stable.left},${stable.top},${stable.width()},${stable.height()})
        """
        )
        // Sent as a separate call after the positions are set. It uses the current-position width
        // and height.
        evaluateScript("mraidbridge.notifySizeChangeEvent(${screen.width()},${screen.height()})")
    }

    fun sendLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Float,
        timestamp: Long,
    ) {
        evaluateScript("mraidbridge.setLocation($latitude,$longitude,1,$accuracy,$timestamp,null)")
    }
}
