// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer;

/** Event listener that belongs to the plug-in renderer with the returned name. */
public interface PluginEventListener {

    String getPluginRendererName();
}
