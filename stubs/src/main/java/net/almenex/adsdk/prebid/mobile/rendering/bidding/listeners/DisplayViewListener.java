// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners;

import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException;

/** The host's listener for a banner view's events. */
public interface DisplayViewListener {

    void onAdLoaded();

    void onAdDisplayed();

    void onAdFailed(AdException exception);

    void onAdClicked();

    void onAdClosed();
}
