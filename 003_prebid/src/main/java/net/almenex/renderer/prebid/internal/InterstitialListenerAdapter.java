/*
 * Forwards the events of one single-creative MNetInterstitial to the listener of the
 * PodInterstitialController that created it, one callback for each event. The controller is used
 * only to reach its listener. A load failure becomes an AdException carrying the error's message.
 * onAdEvent adds nothing of its own and defers to the interface's default behaviour.
 */
package net.almenex.renderer.prebid.internal;

import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException;
import net.almenex.renderer.MNetAdError;
import net.almenex.renderer.MNetAdEvent;
import net.almenex.renderer.standalone.MNetInterstitial;

/** Translates [MNetInterstitial.Listener] callbacks into [InterstitialControllerListener]. */
@SuppressWarnings("ALL")
public final class InterstitialListenerAdapter implements MNetInterstitial.Listener {

    public final PodInterstitialController controller;

    public InterstitialListenerAdapter(PodInterstitialController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAdLoaded() {
        controller.listener.onInterstitialReadyForDisplay();
    }

    @Override
    public final void onAdFailed(MNetAdError error) {
        String message = error.getMessage();
        // A null message is replaced with "render failure", so the exception always carries text.
        controller.listener.onInterstitialFailedToLoad(
                new AdException("SDK internal error", message != null ? message : "render failure")
        );
    }

    @Override
    public final void onAdDisplayed() {
        controller.listener.onInterstitialDisplayed();
    }

    @Override
    public final void onAdClicked() {
        controller.listener.onInterstitialClicked();
    }

    @Override
    public final void onAdDismissed() {
        controller.listener.onInterstitialClosed();
    }

    @Override
    public final void onUserEarnedReward() {
        controller.listener.onUserEarnedReward();
    }

    @Override
    public final void onAdEvent(MNetAdEvent event) {
        MNetInterstitial.Listener.DefaultImpls.onAdEvent(this, event);
    }

}
