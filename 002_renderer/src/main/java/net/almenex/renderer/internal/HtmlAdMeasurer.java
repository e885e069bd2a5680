/*
 * Drives Open Measurement for an HTML ad shown in a WebView. prepareHtml puts the OM SDK and
 * verification scripts in front of the markup. onAdLoaded builds and starts an AdSession on the
 * WebView and sends the loaded event, onImpression sends the impression, and finish ends the
 * session. Friendly obstructions that arrive before the session exists wait in pendingObstructions
 * and are applied inside onAdLoaded; later ones go straight to the session. Two AtomicBoolean
 * flags make loaded and impression one-shot for the object's lifetime. Library failures are logged
 * and passed to reportError rather than thrown to the caller.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.medianet.adsession.AdEvents;
import com.iab.omid.library.medianet.adsession.AdSession;
import com.iab.omid.library.medianet.adsession.AdSessionConfiguration;
import com.iab.omid.library.medianet.adsession.AdSessionContext;
import com.iab.omid.library.medianet.adsession.CreativeType;
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.medianet.adsession.ImpressionType;
import com.iab.omid.library.medianet.adsession.Owner;
import com.iab.omid.library.medianet.adsession.Partner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

import net.almenex.renderer.MNetSDK;
import net.almenex.renderer.logging.MNetLogger;

/**
 * Viewability + obstruction measurement for HTML-rendered ads via OMID.
 * Owns the whole AdSession lifecycle for this ad.
 *
 * Lifecycle:
 *  1. [prepareHtml] before the HTML is loaded.
 *  2. [onAdLoaded] once the ad is loaded in the WebView.
 *  3. [onImpression] on the first impression.
 *  4. [finish] to release the session.
 *
 * [prepareHtml] and [onAdLoaded] no-op when [OmidScriptLoader.loaded] is false.
 */
public final class HtmlAdMeasurer {

    /**
     * Log tag shared by every message this class writes to MNetLogger.
     */
    private static final String OMID_TAG = "HtmlOMSDK";

    /** MNet partner identity reported to the OMID host. */
    private static final String PARTNER_NAME = "Medianet";

    public final Context context;

    // AdSession + AdEvents are created only in onAdLoaded, so obstructions
    // routed before then are buffered and drained in onAdLoaded.
    public AdSession adSession;
    public AdEvents adEvents;

    /**
     * Set by the first onImpression call; compareAndSet lets exactly one caller past the check
     * even when calls race, and nothing in this class clears it.
     */
    public final AtomicBoolean impressionFired;
    /**
     * Set by the first onAdLoaded call that finds OMID active; like impressionFired it is never
     * cleared, so a new onAdLoaded on the same object after finish is skipped.
     */
    public final AtomicBoolean loadFired;

    /**
     * Obstructions queued while adSession is null; onAdLoaded applies and clears them, and finish
     * discards them.
     */
    public final ArrayList<Obstruction> pendingObstructions;

    public HtmlAdMeasurer(Context context) {
        this.context = context;
        impressionFired = new AtomicBoolean(false);
        loadFired = new AtomicBoolean(false);
        pendingObstructions = new ArrayList<>();
    }

    /**
     * Wraps [rawHtml] with injected `omsdk-v1.js` + the verification client script.
     * Passes through unchanged when OMID is off or when preparing fails.
     */
    public final String prepareHtml(String rawHtml) {
        if (!OmidScriptLoader.loaded) {
            MNetLogger.INSTANCE.i(OMID_TAG,
                    "prepareHtml: OMID not active, returning raw HTML (" + rawHtml.length() + " chars)");
            return rawHtml;
        }
        // Any Throwable from loading either script lands in the catch, so the caller gets the
        // original markup back instead of an exception.
        try {
            String omSdkJs = OmidScriptLoader.loadOmsdkScript(context);
            String verificationJs = OmidScriptLoader.loadOmidVerificationScript(context);
            // Inlined as `<script>` tags: omsdk-v1.js first, verification client second.
            String prepared = "<script>" + omSdkJs + "</script><script>" + verificationJs + "</script>" + rawHtml;
            MNetLogger.INSTANCE.i(OMID_TAG,
                    "prepareHtml: prepended omsdk-v1.js (" + omSdkJs.length() + ") + verification-client ("
                            + verificationJs.length() + "); final " + prepared.length() + " chars");
            // Inline scripts run in document order, so both OM scripts execute before the ad's own
            // markup; e.g. 10 chars of ad with 100- and 50-char scripts gives 10 + 100 + 50 + 34
            // tag chars = 194 chars.
            return prepared;
        } catch (Throwable t) {
            ExceptionLogger.logError(t, new StringBuilder("prepareHtml failed, returning raw: "), MNetLogger.INSTANCE,
                    OMID_TAG);
            reportError(t, "HtmlOMSDKAdMeasurer.prepareHtml");
            return rawHtml;
        }
    }

    /**
     * Creates and starts the `AdSession`, drains buffered obstructions and fires `loaded`.
     * loadFired + impressionFired are distinct guards.
     */
    public final void onAdLoaded(WebView webView) {
        if (!OmidScriptLoader.loaded) {
            MNetLogger.INSTANCE.i(OMID_TAG, "onAdLoaded skipped: OMID not active");
            return;
        }
        // The flag flips before the session is built, so even when the try block below fails,
        // later calls stop here and no retry happens.
        if (!loadFired.compareAndSet(false, true)) {
            MNetLogger.INSTANCE.i(OMID_TAG, "onAdLoaded skipped: already fired");
            return;
        }
        try {
            Partner partner = Partner.createPartner(
                    PARTNER_NAME,
                    MNetSDK.INSTANCE.getVERSION());
            // The two nulls leave the optional content URL and custom reference data unset.
            AdSessionContext context = AdSessionContext.createHtmlAdSessionContext(
                    partner,
                    webView,
                    null,
                    null);
            // Impressions are owned by the native side, which is why onImpression calls
            // impressionOccurred itself; Owner.NONE means no media events are reported for this
            // display creative, and false leaves verification scripts unisolated.
            AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.HTML_DISPLAY,
                    ImpressionType.VIEWABLE,
                    Owner.NATIVE,
                    Owner.NONE,
                    false);
            AdSession session = AdSession.createAdSession(configuration, context);
            session.registerAdView(webView);
            // adSession is published before the drain loop, so addFriendlyObstruction calls made
            // from here on go straight to the session instead of the buffer.
            adSession = session;
            adEvents = AdEvents.createAdEvents(session);
            session.start();

            // Drain the session-not-ready buffer. Failures are per-entry — a
            // bad obstruction must not block the rest.
            int pendingCount = pendingObstructions.size();
            int drained = 0;
            for (Obstruction entry : pendingObstructions) {
                try {
                    session.addFriendlyObstruction(entry.getView(), entry.getPurpose(), entry.getReason());
                    drained++;
                } catch (Throwable t) {
                    MNetLogger.INSTANCE.e(OMID_TAG,
                            "buffered addFriendlyObstruction(" + entry.getReason() + ") failed: " + t.getMessage());
                    reportError(t, "HtmlOMSDKAdMeasurer.bufferedAddFriendlyObstruction");
                }
            }
            // Cleared even when some entries failed, so a failed obstruction is not retried.
            pendingObstructions.clear();

            AdEvents events = adEvents;
            if (events != null) {
                events.loaded();
            }
            MNetLogger.INSTANCE.i(OMID_TAG,
                    "AdSession started + loaded(); applied " + drained + '/' + pendingCount
                            + " buffered friendly obstruction(s)");
        } catch (Throwable t) {
            // Reached when building or starting the session throws; entries not yet drained stay
            // in pendingObstructions until finish, and with adSession back to null later
            // obstructions are buffered again.
            ExceptionLogger.logError(t, new StringBuilder("onAdLoaded failed: "), MNetLogger.INSTANCE, OMID_TAG);
            reportError(t, "HtmlOMSDKAdMeasurer.onAdLoaded");
            // Drop the references to the failed session.
            adSession = null;
            adEvents = null;
        }
    }

    /**
     * Registers a friendly obstruction: added immediately if the session exists,
     * else buffered for [onAdLoaded].
     */
    public final void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        // Read once into a local so the null check and the call use the same reference.
        AdSession session = adSession;
        if (session == null) {
            // Buffered entries hold their views until onAdLoaded or finish clears the list.
            pendingObstructions.add(new Obstruction(view, purpose, reason));
            MNetLogger.INSTANCE.i(OMID_TAG,
                    "addFriendlyObstruction(" + reason + ", " + purpose
                            + "): buffered (session not ready), pending=" + pendingObstructions.size());
            return;
        }
        try {
            session.addFriendlyObstruction(view, purpose, reason);
            MNetLogger.INSTANCE.i(OMID_TAG,
                    "addFriendlyObstruction(" + reason + ", " + purpose + "): registered immediately");
        } catch (Throwable t) {
            ExceptionLogger.logError(t, new StringBuilder("addFriendlyObstruction failed: "), MNetLogger.INSTANCE,
                    OMID_TAG);
            reportError(t, "HtmlOMSDKAdMeasurer.addFriendlyObstruction");
        }
    }

    /**
     * Fires `impressionOccurred` once. The `impressionFired` flag is distinct
     * from [loadFired] — each observer is independently idempotent.
     */
    public final void onImpression() {
        // The flag is consumed before adEvents is checked, so a call that arrives before
        // onAdLoaded has succeeded uses up the single impression and nothing is sent.
        if (!impressionFired.compareAndSet(false, true)) {
            MNetLogger.INSTANCE.i(OMID_TAG, "onImpression skipped: already fired");
            return;
        }
        AdEvents events = adEvents;
        if (events == null) {
            MNetLogger.INSTANCE.i(OMID_TAG, "onImpression skipped: AdSession not initialized");
            return;
        }
        try {
            events.impressionOccurred();
            MNetLogger.INSTANCE.i(OMID_TAG, "impressionOccurred fired (OMID)");
        } catch (Throwable t) {
            ExceptionLogger.logError(t, new StringBuilder("impressionOccurred failed: "), MNetLogger.INSTANCE, OMID_TAG);
            reportError(t, "HtmlOMSDKAdMeasurer.onImpression");
        }
    }

    /** Finishes the session, clears it, and drops any stale buffer. Safe from any state. */
    public final void finish() {
        AdSession s = adSession;
        // Remembered so the release message is logged only when a session actually existed.
        boolean hadSession = s != null;
        if (s != null) {
            try {
                s.finish();
            } catch (Throwable t) {
                ExceptionLogger.logError(t, new StringBuilder("session.finish failed: "), MNetLogger.INSTANCE, OMID_TAG);
                reportError(t, "HtmlOMSDKAdMeasurer.finish");
            }
        }
        // Reset unconditionally, so calling finish twice or before onAdLoaded just leaves empty
        // state; the one-shot flags keep their values.
        adSession = null;
        adEvents = null;
        pendingObstructions.clear();
        if (hadSession) {
            MNetLogger.INSTANCE.i(OMID_TAG, "session.finish() called, AdSession released");
        }
    }

    /** Passes the error to the registered error callback, if any; failures of the callback are ignored. */
    private static void reportError(Throwable error, String source) {
        try {
            // CoroutineHandlers.fallbackHandler is a static hook typed as a raw Function2 and invoked with
            // the error and the source label.
            Function2 callback = CoroutineHandlers.fallbackHandler;
            if (callback != null) {
                callback.invoke(error, source);
            }
        } catch (Throwable ignored) {
            // Reporting is best effort.
        }
    }
}
