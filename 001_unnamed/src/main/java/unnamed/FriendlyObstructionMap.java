/*
 * Builds a lookup table from the ordinals of the obstruction-purpose enum to the case numbers 1 to
 * 4, for use by switch statements on that enum.
 */
package unnamed;

import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose;

public abstract class FriendlyObstructionMap {
   public static final int[] $SwitchMap$net$media$renderer$standalone$MNetFriendlyObstructionPurpose;

   static {
      // The table is sized by the enum at run time, so any constant not listed below keeps the
      // value 0.
      int[] map = new int[MNetFriendlyObstructionPurpose.values().length];
      // Each entry has its own try, so a constant that is missing at run time (NoSuchFieldError)
      // leaves only its slot at 0 instead of failing class initialization.
      try {
         map[MNetFriendlyObstructionPurpose.VIDEO_CONTROLS.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         map[MNetFriendlyObstructionPurpose.CLOSE_AD.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         map[MNetFriendlyObstructionPurpose.NOT_VISIBLE.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         map[MNetFriendlyObstructionPurpose.OTHER.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }
      $SwitchMap$net$media$renderer$standalone$MNetFriendlyObstructionPurpose = map;
   }
}
