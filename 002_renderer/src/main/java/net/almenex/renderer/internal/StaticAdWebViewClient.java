/*
 * Connects WebView page events for a static ad to the ad's callbacks and to a one-shot load
 * signal. Navigation attempts are intercepted and turned into a click report plus an external
 * open. Page completion and main-frame errors settle the shared CompletableDeferred.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlinx.coroutines.CompletableDeferred;

import net.almenex.renderer.MNetAdError;
import net.almenex.renderer.logging.MNetLogger;

/**
 * WebViewClient for static ads:
 *
 * - {@link #shouldOverrideUrlLoading} treats navigation as a click and opens the URL via
 *   {@link BrowserRouter}.
 * - {@link #onPageFinished} completes {@code loaded} with {@code LOADED}.
 * - {@link #onReceivedError} (main frame only) reports a WEBVIEW_ERROR and completes
 *   {@code loaded} with {@code FAILED}.
 */
public final class StaticAdWebViewClient extends WebViewClient {
    public final CallbackForwarder listener;

    public final Context context;

    public final BrowserConfig clickHandler;

    public final CompletableDeferred loaded;

    public StaticAdWebViewClient(CallbackForwarder listener, Context context, BrowserConfig clickHandler, CompletableDeferred loaded) {
        super();
        this.listener = listener;
        this.context = context;
        this.clickHandler = clickHandler;
        this.loaded = loaded;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        MNetLogger.INSTANCE.i("StaticAdRenderer", "Ad clicked: ".concat(url));
        listener.onAdClicked();
        // onAdClicked is reported before the browser is launched.
        BrowserRouter.INSTANCE.route(clickHandler, context, url);
        // Returning true stops the WebView from navigating itself, so the ad page stays in place
        // after a click.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // CompletableDeferred.complete only takes effect the first time. If an error already
        // completed it with FAILED, this later call changes nothing.
        loaded.complete(LoadResult.LOADED);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors for subresources such as images or scripts are ignored, so only a failing main
        // document fails the ad.
        if (request.isForMainFrame()) {
            String message = "WebView error: " + error.getDescription() + " (" + error.getErrorCode() + ')';
            MNetLogger.INSTANCE.e("StaticAdRenderer", message);
            listener.onAdFailed(new MNetAdError(MNetAdError.Code.WEBVIEW_ERROR, message, null));
            // The failure callback fires before the deferred completes, so code awaiting loaded
            // sees FAILED only after the listener has been told.
            loaded.complete(LoadResult.FAILED);
        }
    }
}
