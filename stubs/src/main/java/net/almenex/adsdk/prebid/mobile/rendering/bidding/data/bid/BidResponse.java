// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.almenex.adsdk.prebid.mobile.rendering.models.openrtb.bidRequests.Ext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OpenRTB bid response parsed from its JSON text:
 * {"id":..,"seatbid":[{"seat":..,"bid":[{..}]}],"ext":{..}}.
 */
public class BidResponse {

    private final List<Seatbid> seatbids;
    private final Ext ext;
    private final Bid winningBid;

    public BidResponse(String json) throws JSONException {
        JSONObject response = new JSONObject(json);
        List<Seatbid> list = new ArrayList<>();
        JSONArray array = response.optJSONArray("seatbid");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject seatbid = array.optJSONObject(i);
                if (seatbid != null) {
                    list.add(new Seatbid(seatbid));
                }
            }
        }
        seatbids = Collections.unmodifiableList(list);
        JSONObject extObject = response.optJSONObject("ext");
        ext = extObject != null ? new Ext(extObject) : null;
        winningBid = selectWinningBid(seatbids);
    }

    /** Never null; empty when the response has no "seatbid" array. */
    public List<Seatbid> getSeatbids() {
        return seatbids;
    }

    /** The response's "ext", or null. */
    public Ext getExt() {
        return ext;
    }

    /**
     * The first bid carrying winner targeting (ext.prebid.targeting.hb_pb); without one, the
     * highest-priced bid, the earliest on a tie; null when there are no bids.
     */
    public Bid getWinningBid() {
        return winningBid;
    }

    private static Bid selectWinningBid(List<Seatbid> seatbids) {
        Bid best = null;
        for (Seatbid seatbid : seatbids) {
            for (Bid bid : seatbid.getBids()) {
                if (bid.hasWinnerTargeting()) {
                    return bid;
                }
                if (best == null || bid.getPrice() > best.getPrice()) {
                    best = bid;
                }
            }
        }
        return best;
    }
}
