/*
 * Process-wide registry that maps a session id to a weakly held HalfAndHalfActivity and keeps a
 * second map that is cleared alongside it. The maps are static, and register and unregister lock
 * on the shared INSTANCE.
 */
package net.almenex.renderer.internal;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import net.almenex.renderer.creative.halfandhalf.HalfAndHalfActivity;

public final class ActivityRegistry {
    public static final ActivityRegistry INSTANCE = new ActivityRegistry();
    public static final LinkedHashMap<String, HalfAndHalfSession> pendingActivities = new LinkedHashMap<>();
    public static final LinkedHashMap<String, WeakReference<HalfAndHalfActivity>> activities = new LinkedHashMap<>();
    public final synchronized void register(String sessionId, HalfAndHalfActivity activity) {
        // The weak reference lets the activity be collected even if unregister is never called. A
        // repeated session id replaces the earlier entry.
        activities.put(sessionId, new WeakReference<>(activity));
    }
    public final synchronized void unregister(String sessionId) {
        pendingActivities.remove(sessionId);
        activities.remove(sessionId);
    }
}
