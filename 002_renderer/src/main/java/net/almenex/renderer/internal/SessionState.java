/*
 * Mutable progress of one playback session: live flag, current phase starting at PRIMARY, duration
 * and elapsed milliseconds, pause and end flags, and a start time taken from the caller's clock.
 */
package net.almenex.renderer.internal;

public final class SessionState {
    public final boolean live;

    public PhaseType phase;
    public long durationMs;
    public long elapsedMs;
    public boolean paused;
    public boolean ended;
    public long startedAtMs;

    public SessionState(boolean live, long initialDurationMs, long now) {
        PhaseType primaryPhase;
        primaryPhase = PhaseType.PRIMARY;

        this.live = live;
        this.phase = primaryPhase;
        this.durationMs = initialDurationMs;
        this.startedAtMs = now;
    }
}
