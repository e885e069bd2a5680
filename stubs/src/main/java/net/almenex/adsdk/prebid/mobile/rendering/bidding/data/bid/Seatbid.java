// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One OpenRTB seatbid: a bidder seat and its bids. */
public class Seatbid {

    private final String seat;
    private final List<Bid> bids;

    Seatbid(JSONObject seatbid) {
        seat = Bid.stringOrNull(seatbid, "seat");
        List<Bid> list = new ArrayList<>();
        JSONArray array = seatbid.optJSONArray("bid");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject bid = array.optJSONObject(i);
                if (bid != null) {
                    list.add(new Bid(bid));
                }
            }
        }
        bids = Collections.unmodifiableList(list);
    }

    /** May be null. */
    public String getSeat() {
        return seat;
    }

    /** Never null; empty when the seatbid has no "bid" array. */
    public List<Bid> getBids() {
        return bids;
    }
}
