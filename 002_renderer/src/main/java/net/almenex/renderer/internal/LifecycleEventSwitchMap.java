/*
 * Lookup table from a Lifecycle.Event ordinal to a switch case: ON_PAUSE gives 1, ON_RESUME gives
 * 2, and every other event gives 0.
 */
package net.almenex.renderer.internal;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] map = new int[Lifecycle.Event.values().length];
        try {
            // If an enum constant is missing at run time, it is skipped and its slot stays 0.
            map[Lifecycle.Event.ON_PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[Lifecycle.Event.ON_RESUME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = map;
    }
}
