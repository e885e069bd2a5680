/*
 * Builds a static table, indexed by MNetFriendlyObstructionPurpose ordinal, that gives
 * VIDEO_CONTROLS case 1, CLOSE_AD case 2, NOT_VISIBLE case 3 and OTHER case 4.
 */
package net.almenex.renderer.internal;

import net.almenex.renderer.standalone.MNetFriendlyObstructionPurpose;

/** Switch table mapping [MNetFriendlyObstructionPurpose] ordinals to case numbers. */
public abstract class FriendlyObstructionPurposeSwitchMap {
    public static final int[] $SwitchMap$net$media$renderer$standalone$MNetFriendlyObstructionPurpose;

    static {
        // The table is sized to the enum's current values. A constant missing at run time raises
        // NoSuchFieldError, which is caught, so its slot stays 0, as does the slot of any constant
        // not listed.
        int[] map = new int[MNetFriendlyObstructionPurpose.values().length];
        try {
            map[MNetFriendlyObstructionPurpose.VIDEO_CONTROLS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[MNetFriendlyObstructionPurpose.CLOSE_AD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[MNetFriendlyObstructionPurpose.NOT_VISIBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[MNetFriendlyObstructionPurpose.OTHER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$net$media$renderer$standalone$MNetFriendlyObstructionPurpose = map;
    }
}
