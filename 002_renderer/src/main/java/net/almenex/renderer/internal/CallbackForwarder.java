/*
 * Wraps the host callbacks so that each lifecycle signal first becomes telemetry events through
 * the EventLogger and beacon requests to configured URLs, and is then forwarded unchanged to the
 * delegate. The success and failure paths share one AtomicBoolean, so whichever of
 * reportRenderSuccess or onAdFailed runs first logs its event and the other logs nothing. Clicks,
 * views and impressions are not latched and fire on every call. Most video and progress callbacks
 * pass straight through.
 */
package net.almenex.renderer.internal;

import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import net.almenex.renderer.MNetAdCallbacks;
import net.almenex.renderer.MNetAdError;
import net.almenex.renderer.MNetAdEvent;

import org.json.JSONObject;

/**
 * Decorates the host's {@link MNetAdCallbacks} to fire the render-pipeline telemetry and URL beacons around
 * each lifecycle signal.
 *
 * `render_success` and `render_error` together fire at most once per instance: the first signal wins and
 * further attempts are ignored.
 */
public final class CallbackForwarder implements MNetAdCallbacks {
    public final MNetAdCallbacks delegate;
    public final RenderContext session;
    public final EventLogger tracker;
    public final List clickUrls;
    public final List viewableUrls;
    /** The impression beacon URL, sent on each impression when present. */
    public final String impressionUrl;
    public final boolean renderOnDisplay;
    /** The `tid` and `fjson` parameters attached to the render-success event. */
    public final Map fallbackParams;
    /** Latches the terminal render signal: either success or error, never both. */
    public final AtomicBoolean reported;

    public CallbackForwarder(MNetAdCallbacks delegate, RenderContext session, EventLogger tracker, Map playerOptions,
            String tid, List clickUrls, List viewableUrls, String impressionUrl, boolean renderOnDisplay) {
        this.delegate = delegate;
        this.session = session;
        this.tracker = tracker;
        this.clickUrls = clickUrls;
        this.viewableUrls = viewableUrls;
        this.impressionUrl = impressionUrl;
        this.renderOnDisplay = renderOnDisplay;
        // The fjson value is the options map serialized to a JSON string at construction, so later
        // changes to that map do not reach the success event.
        Pair tidPair = TuplesKt.to("tid", tid);
        Pair fjsonPair = TuplesKt.to("fjson", new JSONObject(playerOptions).toString());
        fallbackParams = MapsKt.mapOf(new Pair[]{tidPair, fjsonPair});
        reported = new AtomicBoolean(false);
    }

    /** Fires the single terminal `render_success` event (at most once). */
    public final void reportRenderSuccess() {
        // compareAndSet makes the latch atomic, so even concurrent calls log at most one terminal
        // event.
        if (reported.compareAndSet(false, true)) {
            // dtime is the time since the session started, clamped at zero; a start of 1000 and a
            // clock of 1450 give 450.
            long dtime = RangesKt.coerceAtLeast(SystemClock.elapsedRealtime() - session.startElapsedRealtimeMillis, 0L);
            tracker.logAdEvent(RenderEvent.RENDER_SUCCESS, session,
                    MapsKt.plus(fallbackParams, TuplesKt.to("dtime", Long.valueOf(dtime))));
        }
    }

    @Override
    public final void onAdLoaded() {
        delegate.onAdLoaded();
    }

    @Override
    public final void onAdDisplayed() {
        // With renderOnDisplay set, display does not count as render success, which must then come
        // from a direct reportRenderSuccess call.
        if (!renderOnDisplay) {
            reportRenderSuccess();
        }
        delegate.onAdDisplayed();
    }

    @Override
    public final void onAdFailed(MNetAdError error) {
        // A failure after success, or a second failure, logs nothing but is still passed to the
        // delegate below.
        if (reported.compareAndSet(false, true)) {
            Pair message = TuplesKt.to("errmsg", error.getMessage());
            // The stack entry is always sent with a null value.
            Pair stack = TuplesKt.to("errstck", null);
            tracker.logAdEvent(RenderEvent.RENDER_ERROR, session, MapsKt.mapOf(new Pair[]{message, stack}));
        }
        delegate.onAdFailed(error);
    }

    @Override
    public final void onAdClicked() {
        // Every click logs a click event and pings all click URLs before the host hears of it.
        tracker.logAdEvent(RenderEvent.RENDER_CLICK, session, MapsKt.emptyMap());
        tracker.sendAll(clickUrls);
        delegate.onAdClicked();
    }

    @Override
    public final void onAdClosed() {
        delegate.onAdClosed();
    }

    @Override
    public final void onAdImpression() {
        // Impressions send only the single beacon URL, when there is one, and log no telemetry
        // event.
        if (impressionUrl != null) {
            tracker.sendAll(CollectionsKt.listOf(impressionUrl));
        }
        delegate.onAdImpression();
    }

    @Override
    public final void onAdViewable() {
        // Each viewable signal logs a view event and pings every viewable URL.
        tracker.logAdEvent(RenderEvent.RENDER_VIEW, session, MapsKt.emptyMap());
        tracker.sendAll(viewableUrls);
        delegate.onAdViewable();
    }

    @Override
    public final void onAdRendered(long elapsedMs) {
        delegate.onAdRendered(elapsedMs);
    }

    @Override
    public final void onVideoPlay() {
        delegate.onVideoPlay();
    }

    @Override
    public final void onVideoPause() {
        delegate.onVideoPause();
    }

    @Override
    public final void onVideoComplete() {
        delegate.onVideoComplete();
    }

    @Override
    public final void onVideoStarted(boolean autoPlay, boolean muted) {
        delegate.onVideoStarted(autoPlay, muted);
    }

    @Override
    public final void onVideoEnded(boolean completed) {
        delegate.onVideoEnded(completed);
    }

    @Override
    public final void onVideoUnlockCountdown(int seconds) {
        delegate.onVideoUnlockCountdown(seconds);
    }

    @Override
    public final void onVideoFirstQuartile() {
        delegate.onVideoFirstQuartile();
    }

    @Override
    public final void onVideoMidpoint() {
        delegate.onVideoMidpoint();
    }

    @Override
    public final void onVideoThirdQuartile() {
        delegate.onVideoThirdQuartile();
    }

    @Override
    public final void onVideoProgress(long positionMs, long durationMs) {
        delegate.onVideoProgress(positionMs, durationMs);
    }

    @Override
    public final void onAdEvent(MNetAdEvent event) {
        delegate.onAdEvent(event);
    }
}
