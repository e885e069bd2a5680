/*
 * Test helper: Robolectric's WebView shadow keeps only the last loaded URL, so this one also keeps
 * every loadUrl and evaluateJavascript call (the MRAID bridge's calls into the page arrive as
 * javascript: URLs). It also plays the engine's part in layout: the real WebView hands its frame to
 * the engine, which sets it on the view; here the view sets it itself, so laid-out WebViews have a size.
 * Registered with @Config(shadows = [RecordingWebView::class]) and, for the example, by
 * example/robolectric.properties.
 */
package net.almenex.renderer

import android.webkit.WebView
import android.view.View
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    private val calls = mutableListOf<String>()
    @RealObject private lateinit var view: WebView

    @ForType(View::class)
    interface ViewFrame { @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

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
