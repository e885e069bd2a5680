/*
 * Back-press handler that only closes the pod interstitial once its PodInterstitialOverlay has
 * closeRequested set.
 */
package net.almenex.renderer.internal;

import androidx.activity.OnBackPressedCallback;

import net.almenex.renderer.standalone.PodInterstitialActivity;

public final class PodInterstitialBackCallback extends OnBackPressedCallback {
    public final PodInterstitialActivity activity;

    public PodInterstitialBackCallback(PodInterstitialActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        PodInterstitialOverlay overlay = activity.playbackController;
        // The callback is always enabled, so while closeRequested is false or there is no
        // controller, the back press is consumed and nothing happens.
        if (overlay != null && overlay.closeRequested) {
            overlay.onClose.invoke();
        }
    }
}
