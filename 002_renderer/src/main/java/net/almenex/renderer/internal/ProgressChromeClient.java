/*
 * Shows the panel's progress bar while the page loads and hides it at 100, and logs each JS
 * console message with a [JS] prefix.
 */
package net.almenex.renderer.internal;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.almenex.renderer.logging.MNetLogger;

/**
 * WebChromeClient that drives the progress bar and forwards JS console
 * messages to the debug log.
 */
public final class ProgressChromeClient extends WebChromeClient {
    public final HalfAndHalfPanel panel;

    public ProgressChromeClient(HalfAndHalfPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        this.panel.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        this.panel.progressBar.setProgress(newProgress);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage msg) {
        MNetLogger.INSTANCE.d("HalfAndHalfPanel", "[JS] " + msg.message());
        // Returning true marks the message handled, so WebView does not also log it itself.
        return true;
    }
}
