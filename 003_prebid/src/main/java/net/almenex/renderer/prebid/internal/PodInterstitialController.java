/*
 * Loads and shows a Prebid interstitial by one of two paths: a multi-slot ad pod preloaded through
 * PodPreloader, or a single creative rendered by MNetInterstitial. loadAd passes loadMissingAdm to
 * WinNotifier.notifyWin. loadMissingAdm fetches cached creatives for bids that lack markup and,
 * once every such bid is settled, runs renderResponse on the UI thread. renderResponse stores
 * either pod and preloader or interstitial and clears the other, and show() takes the pod path
 * whenever pod is non-null. The fields pod, preloader and podShown are shared by load, show, close
 * and destroy, and releasePreloader reads podShown to decide whether the preloader may be
 * destroyed.
 */
package net.almenex.renderer.prebid.internal;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import net.almenex.adsdk.prebid.mobile.api.exceptions.AdException;
import net.almenex.adsdk.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import net.almenex.adsdk.prebid.mobile.configuration.AdUnitConfiguration;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Bid;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.data.bid.Seatbid;
import net.almenex.adsdk.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import net.almenex.adsdk.prebid.mobile.rendering.networking.WinNotifier;
import net.almenex.adsdk.prebid.mobile.rendering.networking.tracking.ServerConnection;
import net.almenex.renderer.adapter.DefaultEndCardSpec;
import net.almenex.renderer.adapter.EventTrackerParser;
import net.almenex.renderer.adapter.MNetRenderer;
import net.almenex.renderer.adapter.PodResponseParser;
import net.almenex.renderer.adapter.RenderRequest;
import net.almenex.renderer.adapter.ServerLoggingParser;
import net.almenex.renderer.logging.MNetLogger;
import net.almenex.renderer.standalone.MNetInterstitial;
import net.almenex.renderer.standalone.PodPreloader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public final class PodInterstitialController implements PrebidMobileInterstitialControllerInterface {

    public PodPreloader preloader;
    public MNetInterstitial interstitial;
    /**
     * Holds the Activity weakly, or holds null from the start when the given Context is not an
     * Activity; loadAd and show both give up when it yields null.
     */
    public final WeakReference activityRef;
    /**
     * Parsed pod slots: non-null sends show() down the pod path, null sends it down the single
     * interstitial path.
     */
    public List pod;
    public final InterstitialControllerListener listener;
    /**
     * configId and rewarded are captured from the AdUnitConfiguration when a pod loads and reused
     * by show(); requestId holds the pbslogs request ID of that pod.
     */
    public String configId;
    public String requestId;
    /**
     * True from the moment a pod is handed to the renderer until its close callback runs; it
     * blocks a replay and makes releasePreloader drop the preloader rather than destroy it.
     */
    public boolean podShown;
    public boolean rewarded;

    public PodInterstitialController(Context context, InterstitialControllerListener listener) {
        this.listener = listener;
        this.activityRef = new WeakReference(context instanceof Activity ? (Activity) context : null);
    }

    @Override
    public final void loadAd(
            AdUnitConfiguration configuration,
            BidResponse bidResponse
    ) {
        // A collected or non-Activity context fails the load at once, before any win notice is
        // sent.
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            MNetLogger.INSTANCE.e(
                    "MNetInterstitialPluginController",
                    "Context is not an Activity; interstitial requires one"
            );
            listener.onInterstitialFailedToLoad(
                    new AdException(
                            "SDK internal error",
                            "interstitial requires Activity context"
                    )
            );
            return;
        }
        // The rest of the load runs only as the callback given to WinNotifier.notifyWin, so
        // creative fetching and rendering start from there.
        new WinNotifier().notifyWin(
                bidResponse,
                () -> loadMissingAdm(activity, configuration, bidResponse)
        );
    }

    @Override
    public final void show() {
        // A non-null pod selects the pod path; renderResponse keeps pod and interstitial from both
        // being set.
        List slots = this.pod;
        if (slots != null) {
            Activity activity = (Activity) this.activityRef.get();
            if (activity == null) {
                MNetLogger.INSTANCE.e(
                        "MNetInterstitialPluginController",
                        "pod show: no Activity context"
                );
                return;
            }
            // A pod plays once per load, and podShown stays true until the close callback, so a
            // second show() during display is rejected.
            if (this.podShown) {
                MNetLogger.INSTANCE.e(
                        "MNetInterstitialPluginController",
                        "pod show: already shown, a pod cannot be replayed"
                );
                return;
            }
            // After a pod closes, pod stays set but its preloader is cleared, so a later show()
            // ends here until a new load.
            PodPreloader podPreloader = this.preloader;
            if (podPreloader == null) {
                MNetLogger.INSTANCE.e(
                        "MNetInterstitialPluginController",
                        "pod show: nothing preloaded"
                );
                return;
            }
            // Set before the hand-off, so a load or destroy during display only drops the
            // preloader, through releasePreloader, instead of destroying one still in use.
            this.podShown = true;
            MNetRenderer.INSTANCE.showPodInterstitial(
                    activity,
                    slots,
                    podPreloader,
                    this.rewarded,
                    this.configId,
                    () -> {
                        listener.onInterstitialDisplayed();
                        return Unit.INSTANCE;
                    },
                    () -> {
                        // Clearing podShown here lets releasePreloader destroy preloaders again.
                        this.podShown = false;
                        // Only forget the preloader if a newer load has not replaced it
                        if (this.preloader == podPreloader) {
                            this.preloader = null;
                        }
                        listener.onInterstitialClosed();
                        return Unit.INSTANCE;
                    },
                    () -> {
                        listener.onUserEarnedReward();
                        return Unit.INSTANCE;
                    }
            );
        } else {
            // Single-creative path: a show() that comes before renderResponse has created an
            // interstitial only logs.
            MNetInterstitial interstitial = this.interstitial;
            if (interstitial != null) {
                interstitial.show();
                return;
            }
            MNetLogger.INSTANCE.d(
                    "MNetInterstitialPluginController",
                    "show() before loadAd() \u2014 no-op"
            );
        }
    }

    /**
     * Destroys the single interstitial and releases the preloader, which is only dropped if a pod
     * is on screen; rewarded and configId keep their last values.
     */
    public final void destroy() {
        MNetInterstitial interstitial = this.interstitial;
        if (interstitial != null) interstitial.destroy();
        this.interstitial = null;
        this.releasePreloader();
        this.pod = null;
        this.requestId = null;
    }

    public final void loadMissingAdm(Activity activity, AdUnitConfiguration config, BidResponse response) {
        // dispatch moves renderResponse onto the UI thread. It is invoked directly when no bid
        // lacks markup, and otherwise when the countdown reaches zero.
        final Function0<Unit> dispatch = () -> {
            activity.runOnUiThread(() -> renderResponse(activity, config, response));
            return Unit.INSTANCE;
        };
        // response.getSeatbids -> seatbid.bids -> flatten -> filter(adm blank)
        List<Seatbid> seatbidsOrEmpty = response.getSeatbids();
        // Null seatbids give null here and then an empty list, and a seatbid with null bids adds
        // nothing, so allBids is never null.
        List<Bid> allBids = seatbidsOrEmpty != null
                ? seatbidsOrEmpty.stream().flatMap(seatbid -> {
            List<Bid> bids = seatbid.getBids();
            return bids != null ? bids.stream() : CollectionsKt.<Bid>emptyList().stream();
        }).collect(Collectors.toList()) : null;
        if (allBids == null) {
            allBids = CollectionsKt.emptyList();
        }
        // Whitespace-only markup counts as missing; an adm of " " is fetched just like a null adm.
        List<Bid> missing = allBids.stream()
                .filter(bid -> bid.getAdm() == null || StringsKt.isBlank(bid.getAdm()))
                .collect(Collectors.toList());
        if (missing.isEmpty()) {
            dispatch.invoke();
        } else {
            // Shared countdown of unsettled bids. decrementAndGet is atomic, so when callbacks
            // finish on different threads only one of them sees zero. Example: three bids lack adm
            // and two of them lack a cache URL; the loop takes the count from 3 to 1 and does not
            // invoke dispatch.
            AtomicInteger remaining = new AtomicInteger(missing.size());
            // For each bid missing adm, extract ext.prebid.cache.bids.url from the bid JSON and fetch
            Iterator<Bid> iterator = missing.iterator();
            while (iterator.hasNext()) {
                Bid bid = iterator.next();
                String cacheUrl = null;
                // Any parse failure is swallowed and leaves cacheUrl null, so that bid is counted
                // down as having no URL rather than ending the loop.
                try {
                    String json = bid.getJsonString();
                    if (json != null) {
                        JSONObject extObj = new JSONObject(json).optJSONObject("ext");
                        if (extObj != null) {
                            JSONObject prebidObj = extObj.optJSONObject("prebid");
                            if (prebidObj != null) {
                                JSONObject cacheObj = prebidObj.optJSONObject("cache");
                                if (cacheObj != null) {
                                    JSONObject bidsObj = cacheObj.optJSONObject("bids");
                                    if (bidsObj != null) {
                                        String rawUrl = bidsObj.optString("url");
                                        cacheUrl = rawUrl != null && !StringsKt.isBlank(rawUrl) ? rawUrl : null;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Without this decrement the countdown could never reach zero and renderResponse
                // would never run; the slot keeps its missing markup.
                if (cacheUrl == null) {
                    MNetLogger.INSTANCE.e("PodCreativeFetcher", "pod slot missing adm and cache url \u2014 leaving it empty");
                    if (remaining.decrementAndGet() == 0) {
                        dispatch.invoke();
                    }
                } else {
                    // The bid, the shared countdown and dispatch go to PodCreativeFetchListener,
                    // which receives the fetch result.
                    ServerConnection.fireWithResult(cacheUrl, new PodCreativeFetchListener(bid, remaining, dispatch));
                }
            }
        }
    }

    public final void renderResponse(Activity context, AdUnitConfiguration config, final BidResponse response) {
        // Null when the response has no non-blank pbslogs reqtid. It is stored only on the pod
        // path and is passed straight into the single-creative request.
        String requestId = BidResponseLogs.getPbsRequestId(response);
        // response.getSeatbids -> flatMap bids -> map PodBid
        List<Seatbid> seatbidsOrEmpty = response.getSeatbids();
        if (seatbidsOrEmpty == null) {
            seatbidsOrEmpty = CollectionsKt.emptyList();
        }
        // Every bid from every seat becomes a PodBid carrying its seat name, with the price boxed
        // for the parser.
        List<PodResponseParser.PodBid> podBids = seatbidsOrEmpty.stream().flatMap(seatbid -> {
            List<Bid> bids = seatbid.getBids();
            if (bids == null) {
                bids = CollectionsKt.emptyList();
            }
            return bids.stream().map(bid -> new PodResponseParser.PodBid(
                    bid.getAdm(),
                    bid.getWidth(),
                    bid.getHeight(),
                    bid.getJsonString(),
                    seatbid.getSeat(),
                    bid.getBurl(),
                    bid.getCrid(),
                    Double.valueOf(bid.getPrice())
            ));
        }).collect(Collectors.toList());

        // A null result sends the response down the single-creative branch. The result is stored
        // in pod before the check, so a non-pod response also clears any earlier pod.
        List<PodResponseParser.PodSlot> pod = PodResponseParser.INSTANCE.parse(podBids);
        this.pod = pod;
        if (pod != null) {
            // The pod and single paths are exclusive, so a previous interstitial is destroyed
            // rather than left behind the pod.
            MNetInterstitial interstitial = this.interstitial;
            if (interstitial != null) interstitial.destroy();
            this.interstitial = null;
            this.requestId = requestId;
            this.rewarded = config.isRewarded();
            this.configId = config.getConfigId();
            MNetLogger.INSTANCE.i(
                    "MNetInterstitialPluginController",
                    "ad pod: " + pod.size() + " slots (pod_seq=" + pod.stream().map(slot -> slot.getSeq()).collect(Collectors.toList()) + ") \u2014 preloading every slot"
            );
            // Collect every slot adm for pod matching
            HashSet podAdms = new HashSet();
            // Bids are matched to slots by equal markup below; a HashSet keeps each contains()
            // check constant time, and slots that share markup collapse to one entry.
            pod.forEach(slot -> podAdms.add(slot.getAdm()));
            // Fire win notices for every pod bid Prebid skipped (all but the winner)
            Bid winner = response.getWinningBid();
            // response.getSeatbids -> bids -> filter(pod adm, not winner)
            List<Seatbid> seatbidsOrEmpty2 = response.getSeatbids();
            if (seatbidsOrEmpty2 == null) {
                seatbidsOrEmpty2 = CollectionsKt.emptyList();
            }
            Stream<Bid> flatMap = seatbidsOrEmpty2.stream().flatMap(sb -> {
                List<Bid> bids = sb.getBids();
                if (bids == null) {
                    bids = CollectionsKt.emptyList();
                }
                return bids.stream();
            });
            // The winner is excluded by reference identity, so only the other bids whose adm
            // equals some slot's adm get notices. Example: with pod bids A (the winner), B and C,
            // notices go for B and C.
            List<Bid> nonWinningPodBids = flatMap.filter(
                    bid -> bid != winner && podAdms.contains(bid.getAdm())).collect(Collectors.toList());

            // Collect win URLs: bid.getNurl(), prebid.winEventUrl
            List<String> winUrls = nonWinningPodBids.stream().flatMap(bid -> CollectionsKt.<String>listOfNotNull(
                    bid.getNurl() != null && !StringsKt.isBlank(bid.getNurl()) ? bid.getNurl() : null,
                    (bid.getPrebid() != null && bid.getPrebid().getWinEventUrl() != null && !StringsKt.isBlank(bid.getPrebid().getWinEventUrl()))
                            ? bid.getPrebid().getWinEventUrl() : null).stream()).collect(Collectors.toList());
            // Each bid adds up to two URLs, its nurl and its Prebid win event URL, with blanks
            // skipped. Example: B with both and C with only nurl give three notices.
            if (!winUrls.isEmpty()) {
                MNetLogger.INSTANCE.i("PodWinNotifier", "pod: sending " + winUrls.size() + " win notice(s) Prebid skipped");
                winUrls.forEach(ServerConnection::fireAndForget);
            }

            // If an older pod is still on screen, releasePreloader only drops its preloader.
            // Clearing podShown afterwards lets the new pod be shown, and the older pod's close
            // callback then leaves the new preloader alone through its identity check.
            this.releasePreloader();
            this.podShown = false;
            this.preloader = MNetRenderer.INSTANCE.createPodPreloader(pod, this.rewarded, this.configId, this.requestId);
            // Readiness is reported only through these callbacks. The first fires
            // onInterstitialReadyForDisplay. The second clears pod and the preloader, so a later
            // show() finds neither a pod nor an interstitial and only logs.
            this.preloader.preload(context, slots -> {
                listener.onInterstitialReadyForDisplay();
                return Unit.INSTANCE;
            }, () -> {
                this.pod = null;
                this.releasePreloader();
                listener.onInterstitialFailedToLoad(
                        new AdException("SDK internal error", "the pod's first slot did not load"));
                return Unit.INSTANCE;
            });
        } else {
            // Single path: clearing pod makes show() use the interstitial created below.
            this.releasePreloader();
            this.pod = null;
            Bid winner = response.getWinningBid();
            String adm;
            if (winner != null) {
                adm = winner.getAdm();
            } else {
                adm = null;
            }
            String creativeNetwork = WinningSeatFinder.findWinningSeat(response);
            // Defaults apply per dimension when there is no winner or the value is not positive.
            // Example: width 0 and height 250 give 320x250.
            int width = 320;
            if (winner != null && winner.getWidth() > 0) {
                width = winner.getWidth();
            }
            int height = 480;
            if (winner != null && winner.getHeight() > 0) {
                height = winner.getHeight();
            }

            // Blank markup is treated like null and reported as a load failure instead of being
            // rendered.
            if (adm != null && !StringsKt.isBlank(adm)) {
                MNetInterstitial previous = this.interstitial;
                if (previous != null) {
                    previous.destroy();
                }

                // ServerLoggingParser supplies the view, click and impression-pixel URLs from the
                // winner's raw JSON; null is passed when there is no winner.
                ServerLoggingParser.Result serverLogging =
                        ServerLoggingParser.INSTANCE.parse(winner != null ? winner.getJsonString() : null);

                // Optional default end card from bid.ext.defaultendcard
                String bidJson = winner != null ? winner.getJsonString() : null;
                DefaultEndCardSpec endCard = null;
                if (bidJson != null && !StringsKt.isBlank(bidJson)) {
                    try {
                        JSONObject bidObject = new JSONObject(bidJson);
                        JSONObject ext = bidObject.optJSONObject("ext");
                        if (ext != null) {
                            JSONObject endCardObject = ext.optJSONObject("defaultendcard");
                            if (endCardObject != null) {
                                // Each field is null when absent, JSON null or blank, so the
                                // emptiness test below needs only null checks.
                                String endCardAdm = JsonStringHelper.optNonBlankString(endCardObject, "adm");
                                String ctaText = JsonStringHelper.optNonBlankString(endCardObject, "cta_text");
                                String ctaUrl = JsonStringHelper.optNonBlankString(endCardObject, "cta_url");
                                String image = JsonStringHelper.optNonBlankString(endCardObject, "image");
                                String title = JsonStringHelper.optNonBlankString(endCardObject, "title");
                                String body = JsonStringHelper.optNonBlankString(endCardObject, "body");
                                // First non-blank advertiser domain
                                JSONArray adomains = bidObject.optJSONArray("adomain");
                                String adomain = null;
                                if (adomains != null) {
                                    int length = adomains.length();
                                    // Takes the first entry that is neither JSON null nor blank.
                                    // Example: [null, " ", "b"] gives "b".
                                    for (int i = 0; i < length; i++) {
                                        if (!adomains.isNull(i)) {
                                            String candidate = adomains.optString(i);
                                            if (!StringsKt.isBlank(candidate)) {
                                                adomain = candidate;
                                                break;
                                            }
                                        }
                                    }
                                }

                                DefaultEndCardSpec spec = new DefaultEndCardSpec(endCardAdm, ctaText, ctaUrl, image, title, body, adomain,
                                        EventTrackerParser.INSTANCE.urlsFor(ext, EventTrackerParser.EVENT_IMPRESSION), EventTrackerParser.INSTANCE.urlsFor(ext, EventTrackerParser.EVENT_VIEWABLE));
                                // The end card is kept only if one of adm, cta URL, image, title
                                // or body is set; cta text, advertiser domain and trackers alone
                                // leave endCard null.
                                if (spec.getAdm() == null && spec.getCtaUrl() == null && spec.getImage() == null
                                        && spec.getTitle() == null && spec.getBody() == null) {
                                    MNetLogger.INSTANCE.d("DefaultEndCardParser", "bid.ext.defaultendcard present but empty \u2014 returning null");
                                } else {
                                    endCard = spec;
                                }
                            }
                        }
                    } catch (Exception e) {
                        MNetLogger.INSTANCE.e("DefaultEndCardParser",
                                "Failed to parse bid.ext.defaultendcard: " + e.getMessage());
                        endCard = null;
                    }
                }

                // Width and height travel as a Pair. requestId here is the freshly read local
                // value, and the single path leaves the field unchanged.
                RenderRequest request = new RenderRequest(
                        adm,
                        TuplesKt.to(width, height),
                        winner != null ? winner.getCrid() : null,
                        winner != null ? Double.valueOf(winner.getPrice()) : null,
                        creativeNetwork,
                        config.getConfigId(),
                        requestId,
                        winner != null ? winner.getBurl() : null,
                        null,
                        serverLogging.getViewUrls(),
                        serverLogging.getClickUrls(),
                        serverLogging.getImpPixelUrl(),
                        java.util.Collections.emptyList(),
                        endCard,
                        config.isRewarded(),
                        false
                );
                MNetInterstitial interstitial = new MNetInterstitial(context);
                this.interstitial = interstitial;
                // The adapter forwards this interstitial's events to listener, so readiness is
                // reported when the load completes.
                interstitial.setListener(new InterstitialListenerAdapter(this));
                interstitial.load(request);
            } else {
                MNetLogger.INSTANCE.e(
                        "MNetInterstitialPluginController",
                        "Empty adm after WinNotifier fetch"
                );
                MNetInterstitial previous = this.interstitial;
                if (previous != null) previous.destroy();
                this.interstitial = null;

                String crid = null;
                if (winner != null) {
                    crid = winner.getCrid();
                }

                Double price = null;
                if (winner != null) {
                    price = winner.getPrice();
                }

                // The failure is reported with whatever winner details exist before the listener
                // hears of it; price is boxed and stays null when there is no winner.
                MNetRenderer.reportAdLoadFailure(
                        crid,
                        price,
                        width,
                        height,
                        creativeNetwork,
                        "adm is null or empty",
                        requestId
                );

                listener.onInterstitialFailedToLoad(
                        new AdException(
                                "Server error",
                                "adm is null or empty"
                        )
                );
            }
        }
    }

    /**
     * Called on every render, on preload failure and from destroy; the preloader field is always
     * null afterwards.
     */
    public final void releasePreloader() {
        // A pod being shown still uses its preloader, so it is only dropped, not destroyed
        if (this.podShown) {
            this.preloader = null;
        } else {
            PodPreloader preloader = this.preloader;
            if (preloader != null) preloader.destroy();
            this.preloader = null;
        }
    }

}
