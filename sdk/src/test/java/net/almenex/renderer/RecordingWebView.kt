/*
 * Test helper: Robolectric's WebView shadow keeps only the last loaded URL, so this one also keeps
 * every loadUrl and evaluateJavascript call (the MRAID bridge's calls into the page arrive as
 * javascript: URLs).
 * Registered with @Config(shadows = [RecordingWebView::class]) and, for the example, by
 * example/robolectric.properties.
 */
package net.almenex.renderer

import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    private val calls = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        calls += url
        super.loadUrl(url, additionalHttpHeaders)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        calls += script
        super.evaluateJavascript(script, callback)
    }

    /** The calls so far, which are then forgotten. */
    fun takeCalls(): List<String> = calls.toList().also { calls.clear() }

    companion object {
        /** The script a bridge javascript: URL evaluates in the page (the URL itself otherwise). */
        fun script(url: String): String {
            val start = url.indexOf("w.eval(")
            val end = url.indexOf(");}catch", start)
            if (start < 0 || end < 0) return url
            return JSONArray("[" + url.substring(start + 7, end) + "]").getString(0).trim().replace(Regex("\\s+"), " ")
        }
    }
}
