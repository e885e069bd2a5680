/*
 * Process-wide static slots for a weakly held activity reference, a bridge listener and a shared
 * instance.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class ActivityRefHolder {
    public static WeakReference activityRef;
    public static final ActivityRefHolder instance = new ActivityRefHolder();
    public static BridgePayload listener;
}
