/*
 * Tracks the current position within a pod of one or more slots.
 */
package net.almenex.renderer.internal;

public final class AdPod {
    public final int slotCount;
    public int currentSlot;
    public AdPod(int i) {
        this.slotCount = i;
        if (!(i >= 1)) {
            throw new IllegalArgumentException("a pod needs at least one slot");
        }
    }
    public final boolean hasMore() {
        return currentSlot < slotCount - 1;
    }
    public final PodAction advance() {
        int i = currentSlot;
        // With 3 slots, advance moves the slot from 0 to 1 to 2, then returns FINISH without going
        // past the last index.
        if (i >= slotCount - 1) {
            return PodAction.FINISH;
        }
        currentSlot = i + 1;
        return PodAction.NEXT_SLOT;
    }
}
