/*
 * Feeds MraidUrlRewriter.rewriteMraidUrl requests built by hand. A URL whose file name is MRAID.JS
 * in upper case must come back with that name replaced by mnet.mraid.js on the same host. Any
 * other URL must come back unchanged.
 */
package net.almenex.renderer.internal

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MraidUrlRewriterTest {
    /**
     * Wraps a URL string as a WebResourceRequest. The other members return fixed values so that
     * the interface is complete.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun mraidScriptRequestIsPointedAtTheBundledAsset() {
        assertEquals("https://cdn.example/mnet.mraid.js",
            MraidUrlRewriter.rewriteMraidUrl(request("https://cdn.example/MRAID.JS")).toString())
        assertEquals("https://a.example/x.js", MraidUrlRewriter.rewriteMraidUrl(request("https://a.example/x.js")).toString())
    }
}
