// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

/** One OpenRTB bid, read from its JSON object. Absent string fields are null. */
public class Bid {

    private final String jsonString;
    private final double price;
    private final String crid;
    private final int width;
    private final int height;
    private final String nurl;
    private final String burl;
    private final Prebid prebid;
    private final boolean winnerTargeting;
    private volatile String adm;

    Bid(JSONObject bid) {
        jsonString = bid.toString();
        adm = stringOrNull(bid, "adm");
        price = bid.optDouble("price", 0.0);
        crid = stringOrNull(bid, "crid");
        width = bid.optInt("w", 0);
        height = bid.optInt("h", 0);
        nurl = stringOrNull(bid, "nurl");
        burl = stringOrNull(bid, "burl");
        JSONObject ext = bid.optJSONObject("ext");
        JSONObject prebidObject = ext != null ? ext.optJSONObject("prebid") : null;
        prebid = prebidObject != null ? new Prebid(prebidObject) : null;
        JSONObject targeting = prebidObject != null ? prebidObject.optJSONObject("targeting") : null;
        winnerTargeting = targeting != null && targeting.has("hb_pb");
    }

    /** The markup; null when the response carried none and nothing has been stored since. */
    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    public double getPrice() {
        return price;
    }

    public String getCrid() {
        return crid;
    }

    /** "w", or 0 when absent. */
    public int getWidth() {
        return width;
    }

    /** "h", or 0 when absent. */
    public int getHeight() {
        return height;
    }

    public String getNurl() {
        return nurl;
    }

    public String getBurl() {
        return burl;
    }

    /** The bid's JSON object as received (re-serialized); setAdm does not change it. */
    public String getJsonString() {
        return jsonString;
    }

    /** ext.prebid, or null. */
    public Prebid getPrebid() {
        return prebid;
    }

    static String stringOrNull(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    /** True when PBS put the per-imp winner's targeting keys on this bid (ext.prebid.targeting.hb_pb). */
    boolean hasWinnerTargeting() {
        return winnerTargeting;
    }
}
