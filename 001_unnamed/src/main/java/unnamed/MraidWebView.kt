/*
 * A WebView for MRAID content, built on the application context. Scrolling and zoom are off,
 * JavaScript and DOM storage are on, file and content access are off, and mixed content is
 * allowed. Touches go to a TouchGestureDetector, and page handling goes to an MraidWebViewClient,
 * which supplies the unrecoverable-error flag.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import kotlinx.coroutines.flow.StateFlow

/**
 * WebView specifically for rendering MRAID ad content.
 */
@SuppressLint("SetJavaScriptEnabled")
class MraidWebView(
    context: Context,
    mraidJsCommandUrlSource: PayloadHolder,
) : WebView(context.applicationContext) {

    /**
     * Assigned once in init, after the settings are applied; it is the source of
     * hasUnrecoverableError.
     */
    private val client: MraidWebViewClient

    private val mraidBridge: TouchGestureDetector =
        TouchGestureDetector(context)

    /**
     * Observes whether the underlying [MraidWebViewClient] recorded an unrecoverable error.
     */
    val hasUnrecoverableError: StateFlow<Boolean> get() = client.hasUnrecoverableError

    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener =
        android.view.View.OnTouchListener { _, event ->
            mraidBridge.accept(event)
            // Returning false leaves the event unconsumed, so the WebView still processes the
            // touch itself.
            false
        }

    private var loaded = false

    init {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        isScrollContainer = false
        settings.apply {
            setSupportZoom(false)
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        setOnTouchListener(onTouchListener)
        // The view starts hidden and takes up no layout space.
        visibility = View.GONE

        client =
            MraidWebViewClient(
                context,
                mraidJsCommandUrlSource,
            )
        webViewClient = client
    }
}
