/*
 * Writes a fetched creative onto its bid when the body is usable; every callback, success or
 * error, counts down a shared counter so that whichever listener reaches zero runs onComplete
 * once.
 */
package net.almenex.renderer.prebid.internal;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Bid;
import net.almenex.adsdk.prebid.mobile.rendering.networking.BaseNetworkTask;
import net.almenex.adsdk.prebid.mobile.rendering.networking.ResponseHandler;
import net.almenex.renderer.logging.MNetLogger;

import org.json.JSONObject;

/**
 * Fetch listener for pod cache requests. On success it takes the adm from the
 * response JSON (or the raw response when it is not JSON) and stores it on the bid.
 * On any outcome (success or failure) it decrements the pending counter and invokes
 * onComplete once every request has been resolved.
 */
public final class PodCreativeFetchListener implements ResponseHandler {
    public final Bid bid;
    /**
     * Shared by all listeners of one batch and must start at the number of requests, because
     * onComplete fires only on the decrement that lands exactly on zero.
     */
    public final AtomicInteger pendingCount;
    public final Function0<?> onComplete;

    public PodCreativeFetchListener(Bid bid, AtomicInteger pendingCount, Function0<?> onComplete) {
        this.bid = bid;
        this.pendingCount = pendingCount;
        this.onComplete = onComplete;
    }

    @Override
    public final void onResponse(BaseNetworkTask.GetUrlResult result) {
        String adm = result.responseString;
        // A whitespace-only body counts as no response, so the bid keeps whatever adm it already
        // had.
        if (adm != null && StringsKt.isBlank(adm)) {
            adm = null;
        }
        if (adm != null) {
            try {
                // A JSON object without a non-blank "adm" field gives an empty string from
                // optString, so adm becomes null and nothing is stored.
                String parsed = new JSONObject(adm).optString("adm");
                adm = StringsKt.isBlank(parsed) ? null : parsed;
            } catch (Exception e) {
                // not JSON: the raw response is used as the creative
            }
        }
        if (adm != null) {
            bid.setAdm(adm);
        }
        if (pendingCount.decrementAndGet() == 0) {
            onComplete.invoke();
        }
    }

    @Override
    public final void onError(String msg, long responseTime) {
        MNetLogger.INSTANCE.e("PodCreativeFetcher", "pod cache fetch failed: " + msg);
        // Errors bring no creative but must still count down, or one failed request would keep
        // onComplete from ever running.
        if (pendingCount.decrementAndGet() == 0) {
            onComplete.invoke();
        }
    }

    @Override
    public final void onErrorWithException(Exception e, long responseTime) {
        MNetLogger.INSTANCE.e("PodCreativeFetcher", "pod cache fetch error: " + (e != null ? e.getMessage() : null));
        if (pendingCount.decrementAndGet() == 0) {
            onComplete.invoke();
        }
    }
}
