// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.networking.tracking;

import net.almenex.adsdk.prebid.mobile.rendering.networking.BaseNetworkTask;
import net.almenex.adsdk.prebid.mobile.rendering.networking.ResponseHandler;

/** Fires GET requests in the background. */
public final class ServerConnection {

    private ServerConnection() {
    }

    /** GETs url and ignores the outcome. */
    public static void fireAndForget(String url) {
        new BaseNetworkTask(null).execute(url);
    }

    /** GETs url and reports the outcome to handler on a background thread. */
    public static void fireWithResult(String url, ResponseHandler handler) {
        new BaseNetworkTask(handler).execute(url);
    }
}
