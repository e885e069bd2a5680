/*
 * Holds process-wide static state: weak references to an activity and a context, an extras map,
 * and an optional reset callback.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public abstract class ActivityRegistry {
   public static Function0 onReset;

   public static WeakReference activityRef = new WeakReference<>(null);
   public static WeakReference contextRef = new WeakReference<>(null);
   public static Map extras = MapsKt.emptyMap();
}
