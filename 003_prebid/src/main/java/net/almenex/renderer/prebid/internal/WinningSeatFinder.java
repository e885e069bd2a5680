/*
 * Finds the bidder seat that won by scanning each seatbid's bids for the winning bid; a missing
 * winner, null seatbids or null bid lists all yield null.
 */
package net.almenex.renderer.prebid.internal;

import java.util.List;

import kotlin.text.StringsKt;

import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Bid;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Seatbid;

public abstract class WinningSeatFinder {

    /** Returns the seat (bidder) of the seatbid that contains the winning bid, or null when unknown. */
    public static String findWinningSeat(BidResponse response) {
        Bid winningBid = response.getWinningBid();
        if (winningBid == null) {
            return null;
        }
        Iterable<Seatbid> seatbids = response.getSeatbids();
        if (seatbids == null) {
            return null;
        }
        for (Seatbid seatbid : seatbids) {
            List<Bid> bids = seatbid.getBids();
            if (bids == null) {
                continue;
            }
            for (Bid candidate : bids) {
                // Compared by reference, so only the exact object returned by getWinningBid
                // matches; an equal copy would not.
                if (candidate == winningBid) {
                    String seat = seatbid.getSeat();
                    // A blank seat string is reported as null, the same as an absent one.
                    return seat != null && !StringsKt.isBlank(seat) ? seat : null;
                }
            }
        }
        return null;
    }
}
