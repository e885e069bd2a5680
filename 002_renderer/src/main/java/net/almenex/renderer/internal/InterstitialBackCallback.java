/*
 * Back-press handler for MNetInterstitialActivity that lets the user leave only after the
 * countdown ends, then exits or shows an end card.
 */
package net.almenex.renderer.internal;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.standalone.MNetInterstitialActivity;

public final class InterstitialBackCallback extends OnBackPressedCallback {
    public final MNetInterstitialActivity activity;

    public InterstitialBackCallback(MNetInterstitialActivity activity) {
        // The callback is registered enabled, so it consumes every back press, even while time
        // remains.
        super(true);
        this.activity = activity;
    }

    // Back is only honoured once the remaining time has run out.
    public final void handleOnBackPressed() {
        if (activity.getRemainingTime() <= 0L) {
            activity.exitOrEndCard();
        }
    }
}
