// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Bid;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;

import org.json.JSONObject;

/**
 * Process-wide registry of plug-in renderers, keyed by {@link PrebidMobilePluginRenderer#getName()}.
 * The host asks it which renderer should draw a bid response, then calls that renderer's
 * createBannerAdView / createInterstitialController itself.
 */
public final class PrebidMobilePluginRegister {

    private static final PrebidMobilePluginRegister INSTANCE = new PrebidMobilePluginRegister();

    private final Map<String, PrebidMobilePluginRenderer> plugins = new LinkedHashMap<>();

    private PrebidMobilePluginRegister() {
    }

    public static PrebidMobilePluginRegister getInstance() {
        return INSTANCE;
    }

    /** Stores the renderer under its name; a renderer registered earlier under that name is replaced. */
    public synchronized void registerPlugin(PrebidMobilePluginRenderer renderer) {
        plugins.put(renderer.getName(), renderer);
    }

    /** Removes the renderer if it is the one stored under its name. */
    public synchronized void unregisterPlugin(PrebidMobilePluginRenderer renderer) {
        String name = renderer.getName();
        if (plugins.get(name) == renderer) {
            plugins.remove(name);
        }
    }

    public synchronized boolean containsPlugin(String name) {
        return plugins.containsKey(name);
    }

    /**
     * The renderer named by the winning bid's ext.prebid.meta.rendererName, if it is registered and
     * supports the ad unit; null means the host renders with its default renderer.
     */
    public PrebidMobilePluginRenderer getPluginForPreferredRenderer(
            BidResponse bidResponse, AdUnitConfiguration adUnitConfiguration) {
        String name = preferredRendererName(bidResponse.getWinningBid());
        if (name == null) {
            return null;
        }
        PrebidMobilePluginRenderer renderer;
        synchronized (this) {
            renderer = plugins.get(name);
        }
        if (renderer != null && renderer.isSupportRenderingFor(adUnitConfiguration)) {
            return renderer;
        }
        return null;
    }

    /** Hands the listener to the registered renderer named by its getPluginRendererName(). */
    public void registerEventListener(PluginEventListener listener, String listenerKey) {
        PrebidMobilePluginRenderer renderer;
        synchronized (this) {
            renderer = plugins.get(listener.getPluginRendererName());
        }
        if (renderer != null) {
            renderer.registerEventListener(listener, listenerKey);
        }
    }

    /** Tells every registered renderer that the ad unit with this key is gone. */
    public void unregisterEventListener(String listenerKey) {
        List<PrebidMobilePluginRenderer> all;
        synchronized (this) {
            all = new ArrayList<>(plugins.values());
        }
        for (PrebidMobilePluginRenderer renderer : all) {
            renderer.unregisterEventListener(listenerKey);
        }
    }

    private static String preferredRendererName(Bid bid) {
        if (bid == null || bid.getJsonString() == null) {
            return null;
        }
        try {
            JSONObject ext = new JSONObject(bid.getJsonString()).optJSONObject("ext");
            JSONObject prebid = ext != null ? ext.optJSONObject("prebid") : null;
            JSONObject meta = prebid != null ? prebid.optJSONObject("meta") : null;
            String name = meta != null ? meta.optString("rendererName", "") : "";
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }
}
