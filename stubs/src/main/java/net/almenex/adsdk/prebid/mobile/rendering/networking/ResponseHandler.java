// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.networking;

/** Receives the outcome of one {@link BaseNetworkTask} request, on the request's own thread. */
public interface ResponseHandler {

    /** A 2xx answer. */
    void onResponse(BaseNetworkTask.GetUrlResult result);

    /** A non-2xx answer; responseTime is in milliseconds. */
    void onError(String msg, long responseTime);

    /** The request could not be made or read; responseTime is in milliseconds. */
    void onErrorWithException(Exception e, long responseTime);
}
