// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer;

import android.content.Context;
import android.view.View;

import net.almenex.adsdk.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayVideoListener;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;

import org.json.JSONObject;

/** A renderer that a plug-in registers with {@link PrebidMobilePluginRegister}. */
public interface PrebidMobilePluginRenderer {

    String getName();

    String getVersion();

    /** May return null. */
    JSONObject getData();

    boolean isSupportRenderingFor(AdUnitConfiguration adUnitConfiguration);

    void registerEventListener(PluginEventListener pluginEventListener, String listenerKey);

    void unregisterEventListener(String listenerKey);

    /** displayVideoListener may be null. */
    View createBannerAdView(
            Context context,
            DisplayViewListener displayViewListener,
            DisplayVideoListener displayVideoListener,
            AdUnitConfiguration adUnitConfiguration,
            BidResponse bidResponse);

    PrebidMobileInterstitialControllerInterface createInterstitialController(
            Context context,
            InterstitialControllerListener interstitialControllerListener,
            AdUnitConfiguration adUnitConfiguration,
            BidResponse bidResponse);
}
