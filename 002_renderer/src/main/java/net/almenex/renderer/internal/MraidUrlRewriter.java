/*
 * Rewrites a WebView request URL so that any reference to mraid.js points at mnet.mraid.js.
 */
package net.almenex.renderer.internal;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import kotlin.text.StringsKt;

/**
 * Utility for MRAID URL handling.
 */
public abstract class MraidUrlRewriter {

    /**
     * Rewrites MRAID JavaScript URLs
     *
     * Switches mraid.js -> mnet.mraid.js (case-insensitive).
     *
     * @param request The resource request
     * @return Modified URI pointing to the custom MRAID script
     */
    public static Uri rewriteMraidUrl(WebResourceRequest request) {
        Uri url = request.getUrl();
        String originalUrl;
        // A request without a URL is treated as an empty string instead of throwing.
        if (url == null || (originalUrl = url.toString()) == null) {
            originalUrl = "";
        }
        return Uri.parse(StringsKt.replace(originalUrl, "mraid.js", "mnet.mraid.js", true));
    }
}
