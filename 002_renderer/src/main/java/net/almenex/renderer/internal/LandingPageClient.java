/*
 * onPageFinished hides the panel's progress bar and schedules script injection into the loaded
 * page. Navigation follows UrlSchemeRouter's classification: class 0 loads in the WebView, class 2
 * is logged and dropped, and any other class is handed to openUrl. A main-frame load error marks
 * the panel ready and calls onComplete once.
 */
package net.almenex.renderer.internal;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity;
import net.almenex.renderer.logging.MNetLogger;

/**
 * WebViewClient for the half-and-half landing page: keeps allowed pages in
 * the WebView, opens other schemes externally and blocks unsafe ones.
 */
public final class LandingPageClient extends WebViewClient {
    public final HalfAndHalfPanel panel;
    public final HalfAndHalfActivity context;

    public LandingPageClient(HalfAndHalfPanel panel, HalfAndHalfActivity ctx) {
        this.panel = panel;
        this.context = ctx;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        this.panel.progressBar.setVisibility(View.GONE);
        this.panel.scheduleInjection(view);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
        String url = request.getUrl().toString();

        switch (UrlSchemeRouter.INSTANCE.classifyScheme(url).ordinal()) {
            case 0:
                // Clearing the flag and cancelling the pending injection lets the next page be
                // injected afresh after it finishes.
                this.panel.injected = false;
                Runnable runnable = this.panel.pendingInjection;
                if (runnable != null) {
                    this.panel.mainHandler.removeCallbacks(runnable);
                }
                return false;
            case 2:
                MNetLogger.INSTANCE.e("HalfAndHalfPanel", "Blocked unsafe URL scheme: " + url);
                return true;
            default:
                UrlSchemeRouter.INSTANCE.openUrl(context, url);
                return true;
        }
    }

    @Override
    public final void onReceivedError(WebView view,
            WebResourceRequest request,
            WebResourceError error) {
        // Errors on subresources are ignored; only the page itself counts.
        if (request.isForMainFrame()) {
            MNetLogger.INSTANCE.e("HalfAndHalfPanel", "Landing page failed: " + request.getUrl() + " (" + error.getErrorCode() + ')');
            // The ready flag keeps onComplete from running twice.
            if (!this.panel.ready) {
                this.panel.ready = true;
                this.panel.onComplete.invoke();
            }
        }
    }
}
