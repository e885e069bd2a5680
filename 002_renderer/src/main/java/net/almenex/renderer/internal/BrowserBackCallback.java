/*
 * Back-press handler for MNetBrowserActivity that walks back through the WebView's history and
 * finishes the activity once there is none.
 */
package net.almenex.renderer.internal;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.creative.browser.MNetBrowserActivity;

public final class BrowserBackCallback extends OnBackPressedCallback {
    public final MNetBrowserActivity activity;

    public BrowserBackCallback(MNetBrowserActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (webView != null && webView.canGoBack()) {
            // Before going back, the injected flag is cleared and any scheduled injectTimer
            // runnable is removed from the handler, so a pending injection does not fire after the
            // navigation.
            activity.jsInjected = false;
            Runnable injectTimer = activity.injectTimer;
            if (injectTimer != null) {
                activity.handler.removeCallbacks(injectTimer);
            }
            webView.goBack();
            return;
        }
        activity.finish();
    }
}
