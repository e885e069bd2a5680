/*
 * Filters candidate lists, sorts the survivors with an ordering comparator, and takes the first as
 * the winner, flattening it into a result object. A creative becomes its top-ranked media file
 * plus its click and tracking URLs. A companion becomes its resource, click trackers and
 * click-through. Each method returns null when no candidate passes the filter.
 */
package net.almenex.renderer.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** Picks the best creative and companion from the parsed candidates. */
public abstract class AdSelector {
    public static final SelectedMedia selectCreative(TargetSize target, List candidates) {
        ArrayList eligible = new ArrayList<>();
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            Creative creative = (Creative) item;
            String text;
            // Skip candidates with text set or without layers.
            if ((text = creative.text) != null && !StringsKt.isBlank(text) || creative.layers.isEmpty()) {
                continue;
            }
            eligible.add(item);
        }
        Creative best;
        // PriorityOrder is built from the target width and height; an empty eligible list yields
        // null.
        if ((best = (Creative) CollectionsKt.firstOrNull(
                CollectionsKt.sortedWith(eligible, new PriorityOrder(target.width, target.height)))) != null) {
            // The filter guaranteed at least one layer, so first cannot fail here.
            MediaFile mediaFile = (MediaFile) CollectionsKt.first(CollectionsKt.sortedWith(best.layers, ComparisonUtils.layerOrder));
            VideoClicks clicks;
            String clickThrough;
            if ((clicks = best.videoClicks) != null) {
                clickThrough = clicks.clickThrough;
            } else {
                clickThrough = null;
            }
            List clickTrackers;
            // A missing clicks block or tracker list becomes an empty list, never null.
            if (clicks == null || (clickTrackers = clicks.clickTrackers) == null) {
                clickTrackers = CollectionsKt.emptyList();
            }
            List trackingEvents = best.trackingEvents;
            ArrayList trackingUrls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trackingEvents, 10));
            // Tracking events are reduced to their URLs, keeping list order.
            for (TrackingEvent event : (Iterable<TrackingEvent>) trackingEvents) {
                trackingUrls.add(event.url);
            }
            return new SelectedMedia(mediaFile, clickThrough, clickTrackers, trackingUrls);
        }
        return null;
    }

    public static final SelectedCompanion selectCompanion(List candidates) {
        ArrayList eligible = new ArrayList<>();
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            CompanionAd companion = (CompanionAd) item;
            String id;
            // Skip candidates that carry an id.
            if ((id = companion.id) != null && !StringsKt.isBlank(id)) {
                continue;
            }
            eligible.add(item);
        }
        CompanionAd best;
        if ((best = (CompanionAd) CollectionsKt.firstOrNull(CollectionsKt.sortedWith(eligible, ComparisonUtils.depthOrder))) != null) {
            MediaFile resource = best.resource;
            CompanionClicks clicks;
            List trackers;
            // Missing click tracking yields an empty tracker list; the click-through is passed as
            // is and may be null.
            if ((clicks = best.clickTracking) == null || (trackers = clicks.trackers) == null) {
                trackers = CollectionsKt.emptyList();
            }
            return new SelectedCompanion(resource, trackers, best.clickThrough);
        }
        return null;
    }
}
