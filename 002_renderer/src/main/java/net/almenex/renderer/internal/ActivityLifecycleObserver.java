/*
 * Ties a ViewVisibilityTracker to a lifecycle. Start marks the tracker active and re-checks
 * visibility later; stop marks it inactive and re-checks at once.
 */
package net.almenex.renderer.internal;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class ActivityLifecycleObserver implements DefaultLifecycleObserver {
    public final ViewVisibilityTracker host;

    public ActivityLifecycleObserver(ViewVisibilityTracker host) {
        this.host = host;
    }

    public static final void updateVisibility(ViewVisibilityTracker tracker) {
        tracker.updateVisibility();
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        ViewVisibilityTracker tracker = this.host;
        tracker.active = true;
        // The check is posted to the container's queue instead of running now, so it runs after
        // work already queued on that view.
        tracker.view.post(() -> updateVisibility(tracker));
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        // Clearing active first makes the stop-time check see the tracker as inactive.
        this.host.active = false;
        this.host.updateVisibility();
    }
}
