/*
 * Turns VAST tracking URL lists into two sorted marker lists, one keyed by millisecond offset and
 * one by percentage of duration, and fires them as playback advances. The constructor merges the
 * zero-offset, quartile and complete lists with the progress events. On each position update,
 * dispatchProgress sends every marker whose offset has been reached and that has not gone out yet,
 * then moves a cursor past it. The remaining URL lists are only stored here for callers to read.
 */
package net.almenex.renderer.internal;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Fires tracking pixels at absolute-millisecond and percent-of-duration offsets.
 *
 * Each marker fires once: fired markers are skipped by advancing
 * [timeIndex] / [percentIndex].
 */
public final class ProgressTracker {
    public List<String> clickTrackingUrls;
    public final List<String> playerExpandUrls;
    public final List<String> playerCollapseUrls;
    public final List<String> pauseUrls;
    public final List<String> resumeUrls;
    public final List<String> skipUrls;
    public final List<String> muteUrls;
    public final List<String> unmuteUrls;
    public final TrackingSender eventReporter;

    public final ArrayList<UrlWithDuration> timeTrackers;
    /**
     * Number of timeTrackers entries already sent; it only ever grows, so seeking backwards never
     * re-sends a marker.
     */
    public int timeIndex;
    public final ArrayList<NameCountPair> percentTrackers;
    /**
     * The same kind of cursor for percentTrackers.
     */
    public int percentIndex;

    public ProgressTracker(
            List<String> clickTracking,
            List<String> startMillis,
            List<String> zeroOffset,
            List<String> at25Percent,
            List<String> at50Percent,
            List<String> at75Percent,
            List<String> atEndPercent,
            List<String> playerExpand,
            List<String> playerCollapse,
            List<String> pause,
            List<String> resume,
            List<String> skip,
            List<TrackingEvent> progress,
            List<String> mute,
            List<String> unmute,
            TrackingSender eventReporter) {
        this.clickTrackingUrls = clickTracking;
        this.playerExpandUrls = playerExpand;
        this.playerCollapseUrls = playerCollapse;
        this.pauseUrls = pause;
        this.resumeUrls = resume;
        this.skipUrls = skip;
        this.muteUrls = mute;
        this.unmuteUrls = unmute;
        this.eventReporter = eventReporter;

        ArrayList<UrlWithDuration> timeTrackers = new ArrayList<>();
        ArrayList<NameCountPair> percentTrackers = new ArrayList<>();

        // Both of these lists become 0 ms markers, so they go out on the first dispatchProgress
        // call with a non-negative position.
        if (startMillis != null) {
            for (String url : startMillis) {
                timeTrackers.add(new UrlWithDuration(url, 0L));
            }
        }
        if (zeroOffset != null) {
            for (String url : zeroOffset) {
                timeTrackers.add(new UrlWithDuration(url, 0L));
            }
        }
        // The fixed quartile and complete lists map to 25, 50, 75 and 100 percent markers.
        if (at25Percent != null) {
            for (String url : at25Percent) {
                percentTrackers.add(new NameCountPair(url, 25));
            }
        }
        if (at50Percent != null) {
            for (String url : at50Percent) {
                percentTrackers.add(new NameCountPair(url, 50));
            }
        }
        if (at75Percent != null) {
            for (String url : at75Percent) {
                percentTrackers.add(new NameCountPair(url, 75));
            }
        }
        if (atEndPercent != null) {
            for (String url : atEndPercent) {
                percentTrackers.add(new NameCountPair(url, 100));
            }
        }

        if (progress != null) {
            for (TrackingEvent event : progress) {
                OffsetSpec offset = event.getPayload();
                // Progress events whose offset is neither OffsetMillis nor OffsetPercent are
                // dropped.
                if (offset instanceof OffsetMillis) {
                    timeTrackers.add(new UrlWithDuration(event.url, ((OffsetMillis) offset).millis));
                } else if (offset instanceof OffsetPercent) {
                    percentTrackers.add(new NameCountPair(event.url, ((OffsetPercent) offset).percent));
                }
            }
        }

        // dispatchProgress stops at the first marker beyond the current point, so it depends on
        // these sorts; lists of zero or one entry need none.
        if (timeTrackers.size() > 1) {
            CollectionsKt.sortWith(timeTrackers, new DurationComparator());
        }
        this.timeTrackers = timeTrackers;
        if (percentTrackers.size() > 1) {
            CollectionsKt.sortWith(percentTrackers, new ThresholdComparator());
        }
        this.percentTrackers = percentTrackers;
    }

    public final void dispatchProgress(int currentPositionMillis, int totalDurationMillis, String sessionId) {
        // For example 7500 ms of 30000 ms gives 25.0, which reaches the 25% markers because only a
        // threshold strictly above the percent stops the scan.
        double percent = (double) currentPositionMillis / totalDurationMillis * 100.0;

        List<NameCountPair> toFirePercent = new ArrayList<>();
        // The scan starts at percentIndex and stops at the first unreached threshold, so a jump
        // from 10% to 80% sends the 25, 50 and 75 markers together.
        for (NameCountPair tracker : percentTrackers.subList(percentIndex, percentTrackers.size())) {
            if (tracker.count > percent) {
                break;
            }
            toFirePercent.add(tracker);
        }
        List<String> percentUrls = new ArrayList<>(toFirePercent.size());
        for (NameCountPair tracker : toFirePercent) {
            percentUrls.add(tracker.name);
        }
        // Called even when nothing is due, with an empty list.
        eventReporter.sendTrackingUrls(
                percentUrls,
                null,
                currentPositionMillis,
                sessionId);
        // The cursor moves only past what was handed to the sender, which keeps each marker
        // one-shot.
        percentIndex += toFirePercent.size();

        List<UrlWithDuration> toFireTime = new ArrayList<>();
        for (UrlWithDuration tracker : timeTrackers.subList(timeIndex, timeTrackers.size())) {
            // A marker at exactly the current position is sent, e.g. a 5000 ms marker at position
            // 5000.
            if (tracker.durationMs > currentPositionMillis) {
                break;
            }
            toFireTime.add(tracker);
        }
        List<String> timeUrls = new ArrayList<>(toFireTime.size());
        for (UrlWithDuration tracker : toFireTime) {
            timeUrls.add(tracker.url);
        }
        eventReporter.sendTrackingUrls(
                timeUrls,
                null,
                currentPositionMillis,
                sessionId);
        timeIndex += toFireTime.size();
    }
}
