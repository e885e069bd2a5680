/*
 * Holds the state of a pausable elapsed-time counter read through currentPosition.
 */
package net.almenex.renderer.internal;

/** Elapsed-time counter: while running, adds the time since {@link #startMs} to the accumulated total. */
public final class Stopwatch {
    /** Time credited so far, in ms. */
    public long accumulatedMs;
    public long startMs;
    public boolean running;

    /** The counter at this moment, live while running. */
    public final long currentPosition(long nowMs) {
        boolean running = this.running;
        long accumulatedMs = this.accumulatedMs;
        if (running) {
            // With 2000 ms accumulated, the mark at 5000 and now at 5300, this returns 2300.
            return nowMs - startMs + accumulatedMs;
        }
        return accumulatedMs;
    }
}
