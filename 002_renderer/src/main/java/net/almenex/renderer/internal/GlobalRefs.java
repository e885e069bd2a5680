/*
 * Process-wide static slots: weak references to an activity and a fragment that do not keep them
 * alive, an extras map that starts empty, and an optional pending action.
 */
package net.almenex.renderer.internal;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public abstract class GlobalRefs {
    public static WeakReference activityRef = new WeakReference(null);
    public static WeakReference fragmentRef = new WeakReference(null);
    public static Map extras = MapsKt.emptyMap();
    public static Function0 pendingAction = null;
}
