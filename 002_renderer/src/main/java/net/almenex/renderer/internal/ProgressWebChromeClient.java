/*
 * WebChromeClient for the browser screen. It drives a ProgressBar from page load progress and
 * sends page console output to the debug log.
 */
package net.almenex.renderer.internal;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.almenex.renderer.logging.MNetLogger;

/**
 * {@link WebChromeClient} that shows page load progress on a {@link ProgressBar}, hiding the bar
 * once progress reaches 100, and logs JS console messages.
 */
public final class ProgressWebChromeClient extends WebChromeClient {
    public final ProgressBar progressBar;

    public ProgressWebChromeClient(ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Visibility is set on every update, so a bar hidden at 100 appears again if a new load
        // reports lower progress.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(newProgress);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // All console levels, errors included, go to debug under the MNetBrowserActivity tag.
        // Returning true marks the message as handled.
        MNetLogger.INSTANCE.d("MNetBrowserActivity", "[JS] " + consoleMessage.message());
        return true;
    }
}
