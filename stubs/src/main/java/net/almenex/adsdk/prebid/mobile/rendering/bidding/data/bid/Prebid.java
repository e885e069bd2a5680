// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

/** A bid's ext.prebid object. */
public class Prebid {

    private final String winEventUrl;

    Prebid(JSONObject prebid) {
        JSONObject events = prebid.optJSONObject("events");
        winEventUrl = events != null ? Bid.stringOrNull(events, "win") : null;
    }

    /** ext.prebid.events.win, or null. */
    public String getWinEventUrl() {
        return winEventUrl;
    }
}
