/*
 * Builds a static int table, sized to the number of LoadState values, that assigns a case number
 * to each slot for switch dispatch.
 */
package net.almenex.renderer.internal;

/** Switch table mapping [LoadState] ordinals to case numbers. */
public abstract class TaskStateOrdinalMap {
    public static final int[] $SwitchMap$net$media$renderer$internal$TaskState;

    static {
        // Slot 1 gets case 1, slot 0 gets case 2 and slot 2 gets case 3; a NoSuchFieldError leaves
        // its slot at 0.
        int[] map = new int[LoadState.values().length];
        try {
            LoadState state = LoadState.PENDING;
            map[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LoadState state = LoadState.PENDING;
            map[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            LoadState state = LoadState.PENDING;
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$net$media$renderer$internal$TaskState = map;
    }
}
