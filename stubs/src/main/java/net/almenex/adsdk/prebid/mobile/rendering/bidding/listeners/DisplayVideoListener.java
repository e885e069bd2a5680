// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.listeners;

/** The host's listener for banner video events; the plug-in only passes it along, calling nothing on it. */
public interface DisplayVideoListener {
}
