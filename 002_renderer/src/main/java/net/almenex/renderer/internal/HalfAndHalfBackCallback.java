/*
 * Back-press handler for HalfAndHalfActivity that tries three steps in order: step back in the
 * open ad panel's web history, then collapse the sliding container, and only then finish the
 * activity.
 */
package net.almenex.renderer.internal;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity;

public final class HalfAndHalfBackCallback extends OnBackPressedCallback {
    public final HalfAndHalfActivity activity;

    public HalfAndHalfBackCallback(HalfAndHalfActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        HalfAndHalfPanel panel = activity.adPanel;
        // Pop ad panel history
        if (panel != null && !panel.closed && panel.webView.canGoBack()) {
            // Clearing injected and cancelling the pending injection runnable stops a scheduled
            // injection from firing after the navigation.
            panel.injected = false;
            Runnable pendingInjection = panel.pendingInjection;
            if (pendingInjection != null) {
                panel.mainHandler.removeCallbacks(pendingInjection);
            }
            panel.webView.goBack();
            return;
        }
        // Let the container consume the back press
        SlidingPanelLayout container = activity.container;
        // collapse() returning true means the container handled the press; false falls through to
        // finishing the activity.
        if (container != null && container.collapse()) {
            return;
        }
        // Nowhere else to go — finish the Activity
        activity.finish();
    }
}
