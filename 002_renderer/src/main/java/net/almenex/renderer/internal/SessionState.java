/*
 * Mutable progress of one playback session: live flag, current phase starting at PRIMARY, duration
 * and elapsed milliseconds, pause and end flags, and the countdown that runs once the duration has
 * passed.
 */
package net.almenex.renderer.internal;

public final class SessionState {
    public final boolean live;

    public PhaseType phase;
    public long durationMs;
    public long elapsedMs;
    public boolean paused;
    public boolean ended;
    public long countdownMs;

    public SessionState(boolean live, long initialDurationMs, long countdownMs) {
        this.live = live;
        this.phase = PhaseType.PRIMARY;
        this.durationMs = initialDurationMs;
        this.countdownMs = countdownMs;
    }
}
