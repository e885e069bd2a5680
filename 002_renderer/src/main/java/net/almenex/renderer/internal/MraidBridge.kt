package net.almenex.renderer.internal

import android.content.Context
import android.util.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus
import org.json.JSONObject

internal class MraidBridge(
    context: Context,
    scope: CoroutineScope,
    val urlHandler: (String) -> Boolean,
) {
    /**
     * Adds Main so coroutines launched here run on the main thread, where WebView must be used.
     */
    val scope: CoroutineScope = scope + Dispatchers.Main
    val eventFlow = MutableSharedFlow<Event>()
    private val eventFlowRef = eventFlow
    val webView = AdWebView(context, WebViewParams(this@MraidBridge))

    /**
     * Read once at construction from the web view.
     */
    val hasUnrecoverableError = webView.hasUnrecoverableError

    /**
     * URL text of the latest expand command, or empty when it carried none; set as each command
     * passes expandFlow.
     */
    var pendingExpandUrl: String = ""

    /** Expand commands from the page. */
    val expandFlow: Flow<ExpandCommand> = eventFlow.filterIsInstance<ExpandCommand>()
        .onEach { pendingExpandUrl = it.uri?.toString().orEmpty() }

    /** Emits once the web view reports an unrecoverable error. */
    val closeFlow: Flow<Boolean> = hasUnrecoverableError.filter { it }

    /** Expand size and close-button choice; the defaults expand to the current size. */
    val expandProperties = ExpandProperties()

    /** The ad's size on screen in dp, as last sent by updateRects. */
    var currentPosition = Size(0, 0)

    /** The controller handed to the collapser when expanding: this bridge. */
    val mraidController: MraidBridge
        get() = this

    fun evaluateJs(script: String) {
        // Quoting turns the script into a JS string literal, so quotes or newlines in it cannot
        // end the eval call early.
        val quotedScript = JSONObject.quote(script)
        // Runs the script in the top window and then recursively in every frame. Errors are
        // swallowed per frame, so one failing frame doesn't stop the rest.
        webView.loadUrl(
            "javascript:(function(){function runIn(w){try{w.eval($quotedScript);}catch(e){}for(var i=0;i<w.frames.length;i++){try{runIn(w.frames[i]);}catch(e){}}}runIn(window);})();"
        )
    }

    fun reportError(command: Event, msg: String) {
        evaluateJs("mraidbridge.notifyErrorEvent(${JSONObject.quote(command.name)}, ${JSONObject.quote(msg)})")
    }

    fun setState(state: MraidState) {
        evaluateJs("mraidbridge.setState(${JSONObject.quote(state.value)})")
    }

    fun updateRects(screenMetrics: DisplayRectScaler) {
        val bounds = screenMetrics.rectBuffer2
        val window = screenMetrics.rectBuffer4
        val screen = screenMetrics.rectBuffer6
        val stable = screenMetrics.rectBuffer8
        currentPosition = Size(screen.width(), screen.height())
        evaluateJs(
            """
            mraidbridge.setScreenSize(${bounds.width()},${bounds.height()});
            mraidbridge.setMaxSize(${window.width()},${window.height()});
            mraidbridge.setCurrentPosition(${screen.left},${screen.top},${screen.width()},${screen.height()});
            mraidbridge.setDefaultPosition(${stable.left},${stable.top},${stable.width()},${stable.height()})
        """
        )
        // Sent as a separate call after the positions are set. It uses the current-position width
        // and height.
        evaluateJs("mraidbridge.notifySizeChangeEvent(${screen.width()},${screen.height()})")
    }

    fun setLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Float,
        timestamp: Long,
    ) {
        evaluateJs("mraidbridge.setLocation($latitude,$longitude,1,$accuracy,$timestamp,null)")
    }

    /** Tells the page its new size after an expand. */
    fun expand(width: Int, height: Int) {
        evaluateJs("mraidbridge.notifySizeChangeEvent($width,$height)")
    }

    /** Sends an MRAID error event for [action] with [message]. */
    fun fireErrorEvent(message: String, action: String) {
        evaluateJs("mraidbridge.notifyErrorEvent(${JSONObject.quote(action)}, ${JSONObject.quote(message)})")
    }
}
