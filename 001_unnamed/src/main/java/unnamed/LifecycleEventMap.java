/*
 * Maps lifecycle event ordinals to switch case numbers: ON_PAUSE to 1, ON_RESUME to 2, and every
 * other event to 0.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleEventMap {
   public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

   static {
      int[] map = new int[Lifecycle.Event.values().length];
      // Each try guards against a constant that is absent from the enum at run time.
      try {
         map[Lifecycle.Event.ON_PAUSE.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         map[Lifecycle.Event.ON_RESUME.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }
      $SwitchMap$androidx$lifecycle$Lifecycle$Event = map;
   }
}
