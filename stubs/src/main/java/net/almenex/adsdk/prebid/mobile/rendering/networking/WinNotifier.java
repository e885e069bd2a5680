// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.networking;

import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Bid;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import net.almenex.adsdk.prebid.mobile.rendering.networking.tracking.ServerConnection;

import org.json.JSONObject;

/**
 * Sends the win notices of a response's winning bid (its nurl and ext.prebid.events.win) and,
 * when that bid has no markup, fetches it from ext.prebid.cache.bids.url before reporting.
 */
public class WinNotifier {

    /** Called once the winning bid is settled, on the caller's thread or a network thread. */
    public interface WinNotifierListener {
        void onResult();
    }

    public WinNotifier() {
    }

    public void notifyWin(BidResponse bidResponse, WinNotifierListener listener) {
        Bid winner = bidResponse.getWinningBid();
        if (winner == null) {
            listener.onResult();
            return;
        }
        fireIfPresent(winner.getNurl());
        if (winner.getPrebid() != null) {
            fireIfPresent(winner.getPrebid().getWinEventUrl());
        }
        String cacheUrl = isBlank(winner.getAdm()) ? cacheUrl(winner) : null;
        if (cacheUrl == null) {
            listener.onResult();
            return;
        }
        ServerConnection.fireWithResult(cacheUrl, new ResponseHandler() {
            @Override
            public void onResponse(BaseNetworkTask.GetUrlResult result) {
                String adm = admFromCache(result.responseString);
                if (adm != null) {
                    winner.setAdm(adm);
                }
                listener.onResult();
            }

            @Override
            public void onError(String msg, long responseTime) {
                listener.onResult();
            }

            @Override
            public void onErrorWithException(Exception e, long responseTime) {
                listener.onResult();
            }
        });
    }

    private static void fireIfPresent(String url) {
        if (!isBlank(url)) {
            ServerConnection.fireAndForget(url);
        }
    }

    /** The cached body's "adm" when it is a JSON object, else the body itself; null when blank. */
    private static String admFromCache(String body) {
        if (isBlank(body)) {
            return null;
        }
        try {
            String adm = new JSONObject(body).optString("adm", "");
            return isBlank(adm) ? null : adm;
        } catch (Exception notJson) {
            return body;
        }
    }

    private static String cacheUrl(Bid bid) {
        try {
            JSONObject ext = new JSONObject(bid.getJsonString()).optJSONObject("ext");
            JSONObject prebid = ext != null ? ext.optJSONObject("prebid") : null;
            JSONObject cache = prebid != null ? prebid.optJSONObject("cache") : null;
            JSONObject bids = cache != null ? cache.optJSONObject("bids") : null;
            String url = bids != null ? bids.optString("url", "") : "";
            return isBlank(url) ? null : url;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
