/*
 * WebViewClient that hands every navigation URL to the owning CreativeView's callback, while
 * subresource loading stays with the WebView.
 */
package net.almenex.renderer.internal;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;


public final class UrlOverrideClient extends WebViewClient {
    public final CreativeView owner;

    public UrlOverrideClient(CreativeView creativeView) {
        this.owner = creativeView;
    }

    // Every navigation is handed to the owner's callback instead of loading in the view.
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        owner.getCallback().invoke(webResourceRequest.getUrl().toString());
        // Returning true cancels the WebView's own load, so the current page stays displayed.
        return true;
    }

    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning null lets the WebView fetch each resource normally.
        return null;
    }
}
