/*
 * Process-wide singleton mapping tracking IDs to weakly held interstitial activities; register and
 * find synchronize on INSTANCE when they touch activityRefs.
 */
package net.almenex.renderer.internal;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import net.almenex.renderer.standalone.MNetInterstitialActivity;

/**
 * `trackingId -> WeakReference(MNetInterstitialActivity)` lookup registry.
 *
 * Holds `WeakReference`s, not strong ones — an entry never keeps an
 * Activity alive.
 */
public final class InterstitialRegistry {
    public static final InterstitialRegistry INSTANCE = new InterstitialRegistry();
    public static final LinkedHashMap<String, Payload> requests = new LinkedHashMap<>();
    public static final LinkedHashMap<String, WeakReference<MNetInterstitialActivity>> activityRefs =
            new LinkedHashMap<>();

    public final synchronized void register(String trackingId, MNetInterstitialActivity activity) {
        // A second register for the same ID replaces the earlier reference.
        activityRefs.put(trackingId, new WeakReference<>(activity));
    }

    public final synchronized MNetInterstitialActivity find(String trackingId) {
        Reference<MNetInterstitialActivity> reference = activityRefs.get(trackingId);
        if (reference != null) {
            // Returns null both for unknown IDs and when the referenced activity has been
            // garbage-collected.
            return reference.get();
        }
        return null;
    }
}
