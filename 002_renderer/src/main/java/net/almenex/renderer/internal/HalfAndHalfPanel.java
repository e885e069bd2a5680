/*
 * Builds a white panel that stacks three children: a 28dp drag handle with a rounded grey pill, a
 * 3dp horizontal progress bar just below it, and a WebView that fills the rest. The WebView gets a
 * LandingPageClient and a ProgressChromeClient, and each is handed this panel. When a landing page
 * script URL is given, scheduleInjection debounces requests on the main looper. injectScript then
 * adds a script tag to the page at most once, guarded by the injected and closed flags. The
 * pending runnable runs on the main Handler, so injection always happens on the main thread.
 */
package net.almenex.renderer.internal;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import net.almenex.renderer.MNetSDK;
import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity;
import net.almenex.renderer.logging.MNetLogger;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Content panel for the Half-and-Half creative: a drag handle bar on top, a thin load progress
 * bar below it and a WebView showing the landing page.
 *
 * When a landing page script URL is set, it is injected into the page once, 500 ms after the
 * last call to [scheduleInjection].
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public final class HalfAndHalfPanel extends FrameLayout {
    // Script URL to inject; a null or blank value turns injection off completely.
    public final String landingPageScript;
    public final Function0 onComplete;
    public final Handler mainHandler;
    // Last runnable posted by scheduleInjection, kept so that a newer call can cancel it.
    public Runnable pendingInjection;
    // Set as soon as injection starts; once it is true, neither scheduling nor injecting does
    // anything again.
    public boolean injected;
    // While true, injectScript does nothing, even when a runnable is still pending.
    public boolean closed;
    public boolean ready;
    public final FrameLayout handleBar;
    public final ProgressBar progressBar;
    public final WebView webView;

    public HalfAndHalfPanel(HalfAndHalfActivity activity, String landingPageScript, Function0 onComplete) {
        super(activity);
        this.landingPageScript = landingPageScript;
        this.onComplete = onComplete;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Drag handle pinned to the top of the panel: a light bar with a centered pill.
        int handleBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0F,
                activity.getResources().getDisplayMetrics());
        // handleBarHeight is truncated to an int, so at density 2.0 it is 56px; the same value
        // later offsets the progress bar and the WebView.
        FrameLayout bar = new FrameLayout(activity);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, handleBarHeight);
        barParams.gravity = Gravity.TOP;
        bar.setLayoutParams(barParams);
        bar.setBackgroundColor(0xFFF1F1F1);

        View pill = new View(activity);
        int pillHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F,
                activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F,
                        activity.getResources().getDisplayMetrics()),
                pillHeight);
        pillParams.gravity = Gravity.CENTER;
        pill.setLayoutParams(pillParams);
        GradientDrawable pillBackground = new GradientDrawable();
        pillBackground.setColor(0xFF9E9E9E);
        // A radius of half the height makes both ends fully round: at density 2.0 the 4dp pill is
        // 8px tall with a 4px radius.
        pillBackground.setCornerRadius(pillHeight / 2.0F);
        pill.setBackground(pillBackground);
        bar.addView(pill);
        handleBar = bar;

        // Thin progress bar directly below the handle bar.
        ProgressBar loadProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F,
                        activity.getResources().getDisplayMetrics()));
        progressParams.gravity = Gravity.TOP;
        // Offsetting by the handle height puts the 3dp bar directly under the handle instead of
        // over it.
        progressParams.topMargin = handleBarHeight;
        loadProgress.setLayoutParams(progressParams);
        // Determinate with a max of 100, so progress values from 0 to 100 map straight onto the
        // bar's fill.
        loadProgress.setIndeterminate(false);
        loadProgress.setMax(100);
        loadProgress.setProgress(0);
        progressBar = loadProgress;

        WebView landingView = new WebView(activity);
        WebSettings settings = landingView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images, under
        // WebView's own rules.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Keeps the default user agent and appends the SDK version, so servers still receive an
        // ordinary browser string.
        settings.setUserAgentString(settings.getUserAgentString() + " MediaNetRenderer/"
                + MNetSDK.INSTANCE.getVERSION());
        webView = landingView;

        setBackgroundColor(Color.WHITE);

        landingView.setWebViewClient(new LandingPageClient(this, activity));
        landingView.setWebChromeClient(new ProgressChromeClient(this));
        // topMargin leaves room for the handle bar so it is never hidden behind the web content.
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webParams.topMargin = handleBarHeight;
        // Children added later are drawn on top, so the order is WebView, then progress bar, then
        // handle bar; this keeps the handle visible and touchable above the page.
        addView(landingView, webParams);
        addView(loadProgress);
        addView(bar);
    }

    /** Appends a script tag loading [script] to the page, unless already injected or the panel is closed. */
    public static final void injectScript(HalfAndHalfPanel panel, String script, WebView view) {
        if (!panel.injected && !panel.closed) {
            // The flag is set before evaluating, so any later runnable that still runs finds
            // injected true and returns.
            panel.injected = true;
            // quote wraps the URL in double quotes and escapes quotes and backslashes, which turns
            // it into a valid JavaScript string literal; for x.js the line reads s.src = "x.js";.
            String quotedScript = JSONObject.quote(script);
            MNetLogger.INSTANCE.d("HalfAndHalfPanel",
                    "Injecting landing page JS: " + script + " into " + view.getUrl());
            // trimIndent strips the shared leading whitespace and the blank first and last lines.
            // The wrapping function keeps s out of the page's global scope, and the null callback
            // discards the result.
            view.evaluateJavascript(StringsKt.trimIndent("\n                (function() {\n                    var s = document.createElement('script');\n                    s.src = "
                    + quotedScript
                    + ";\n                    document.head.appendChild(s);\n                })();\n            "), null);
        }
    }

    @NotNull
    public final View getHandleBar() {
        return handleBar;
    }

    /** Schedules the script injection 500 ms from now, replacing any injection still pending. */
    public final void scheduleInjection(WebView view) {
        String script = this.landingPageScript;
        // Nothing is scheduled for a null or blank script, or once injection has already happened.
        if (script != null && !StringsKt.isBlank(script) && !injected) {
            Runnable pending = this.pendingInjection;
            if (pending != null) {
                // Cancelling the earlier runnable makes this a debounce: calls at 0 ms and 300 ms
                // produce one injection at 800 ms, using the view from the later call.
                mainHandler.removeCallbacks(pending);
            }
            Runnable runnable = () -> injectScript(this, script, view);
            this.pendingInjection = runnable;
            mainHandler.postDelayed(runnable, 500L);
        }
    }
}
