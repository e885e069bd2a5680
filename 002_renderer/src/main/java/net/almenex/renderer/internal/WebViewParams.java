/*
 * Carries the MraidBridge handed to AdWebViewClient when AdWebView is built.
 */
package net.almenex.renderer.internal;

/**
 * Parameters for creating a WebView.
 */
public final class WebViewParams {
    public final MraidBridge payload;

    public WebViewParams(MraidBridge payload) {
        this.payload = payload;
    }
}
