// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.api.rendering;

import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;

/** Interstitial controller a plug-in renderer hands back to the host. */
public interface PrebidMobileInterstitialControllerInterface {

    void loadAd(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse);

    void show();
}
