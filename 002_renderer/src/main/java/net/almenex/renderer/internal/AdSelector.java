/*
 * Filters candidate lists, sorts the survivors with an ordering comparator, and takes the first as
 * the winner, flattening it into a result object. A creative becomes its top-ranked media file
 * plus its click and tracking URLs. An icon becomes its resource, click trackers and view
 * tracking URLs. Each method returns null when no candidate passes the filter.
 */
package net.almenex.renderer.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** Picks the best creative and companion from the parsed candidates. */
public abstract class AdSelector {
    public static final CompanionAd selectCreative(ScreenData target, List candidates) {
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
                CollectionsKt.sortedWith(eligible, new PriorityOrder(target.widthPx, target.heightPx)))) != null) {
            // The filter guaranteed at least one layer, so first cannot fail here.
            AbstractRendererEvent mediaFile = (AbstractRendererEvent) CollectionsKt.first(CollectionsKt.sortedWith(best.layers, GeometryUtils.layerOrder));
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
            return new CompanionAd(mediaFile, clickThrough, clickTrackers, trackingUrls);
        }
        return null;
    }

    public static final RenderIcon selectCompanion(List candidates) {
        ArrayList eligible = new ArrayList<>();
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            Candidate companion = (Candidate) item;
            String id;
            // Skip candidates that carry an id.
            if ((id = companion.id) != null && !StringsKt.isBlank(id)) {
                continue;
            }
            eligible.add(item);
        }
        Candidate best;
        if ((best = (Candidate) CollectionsKt.firstOrNull(CollectionsKt.sortedWith(eligible, GeometryUtils.depthOrder))) != null) {
            AbstractRendererEvent resource = best.resource;
            VideoClicks clicks;
            List trackers;
            // Missing click tracking yields an empty tracker list.
            if ((clicks = best.clickTracking) == null || (trackers = clicks.clickTrackers) == null) {
                trackers = CollectionsKt.emptyList();
            }
            return new RenderIcon(resource, trackers, best.viewTrackingUrls);
        }
        return null;
    }
}
