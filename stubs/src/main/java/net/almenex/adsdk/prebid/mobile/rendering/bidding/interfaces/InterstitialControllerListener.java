// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces;

import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException;

/** The host's listener for an interstitial controller's events. */
public interface InterstitialControllerListener {

    void onInterstitialReadyForDisplay();

    void onInterstitialFailedToLoad(AdException exception);

    void onInterstitialDisplayed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onUserEarnedReward();
}
