/*
 * Configures a WebView for ad display. It turns off zoom and scrollbars, turns on JavaScript and
 * DOM storage, and blocks file and content-provider access. It forwards touches to GestureHelper
 * without consuming them. It installs an AdWebViewClient and exposes that client's error flow
 * through a read-only StateFlow type.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;

/**
 * Custom WebView for Medianet ad rendering
 *
 * ### Features:
 * - Configured for ad display
 * - Touch events passed to [GestureHelper]
 * - Exposes the web view client's unrecoverable-error state
 */
public final class AdWebView extends WebView {

    /**
     * Gesture handler for touch events
     */
    public final GestureHelper gestureHelper;

    /**
     * Flag indicating if the ad page has loaded.
     */
    public boolean pageReady;

    /**
     * Set by the renderer's cleanup just before it destroys this view, so a repeated cleanup skips
     * the teardown.
     */
    public boolean isDestroyed;

    /**
     * The MNet web view client that's used to handle errors.
     */
    public final AdWebViewClient webClient;

    /**
     * The client's own MutableStateFlow, not a copy, so updates the client makes show through
     * getHasUnrecoverableError.
     */
    public final MutableStateFlow errorState;

    public AdWebView(Context context, WebViewParams params) {
        // Built on the application context; the caller's context is passed only to GestureHelper
        // and AdWebViewClient.
        super(context.getApplicationContext());
        gestureHelper = new GestureHelper(context);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollContainer(false);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // `allowFileAccess` / `allowContentAccess` lock down file and content
        // provider reads. `MIXED_CONTENT_ALWAYS_ALLOW` lets HTTP sub-resources
        // load inside an HTTPS page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Touches are only observed, never consumed.
        setOnTouchListener((view, event) -> {
            gestureHelper.detector.onTouchEvent(event);
            return false;
        });
        // Created hidden; nothing in this class makes it visible.
        setVisibility(View.GONE);
        // The client receives the same params, so the MraidBridge in WebViewParams reaches it.
        AdWebViewClient client = new AdWebViewClient(context, params);
        setWebViewClient(client);
        webClient = client;
        errorState = (MutableStateFlow) client.getErrorState();
    }

    /**
     * Provides a state indicating whether the web view has encountered
     * an unrecoverable error.
     */
    @NotNull
    public final StateFlow<Boolean> getHasUnrecoverableError() {
        // The StateFlow return type hides the mutable setter from callers.
        return errorState;
    }
}
