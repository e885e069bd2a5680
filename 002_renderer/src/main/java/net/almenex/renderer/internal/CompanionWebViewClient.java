/*
 * A WebViewClient that treats every navigation in the companion WebView but a redirect as a click:
 * it logs the URL, fires click tracking and passes the URL to the companion view's callback.
 */
package net.almenex.renderer.internal;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.almenex.renderer.logging.MNetLogger;

public final class CompanionWebViewClient extends WebViewClient {
    public final CompanionView companionView;

    public CompanionWebViewClient(CompanionView companionView) {
        super();
        this.companionView = companionView;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Redirects, such as a server redirect of the iframe URL, load in the WebView as usual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
            return false;
        }

        MNetLogger.INSTANCE.i("CompanionView", "Companion WebView clicked: ".concat(url));

        // Tracking fires before the callback, and it fires on every navigation request that is
        // not a redirect, not only the first.
        companionView.fireClickTracking();

        // Hand the URL to the callback instead of navigating the WebView here.
        companionView.getCallback().invoke(url);

        // Returning true stops the WebView from loading the URL itself.
        return true;
    }
}
