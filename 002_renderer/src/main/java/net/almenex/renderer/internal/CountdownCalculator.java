/*
 * Pure timing helpers that map a playback position to one of three countdown states: not started,
 * seconds remaining, or finished. countdownFor gets the start from offsetMillis, adds the window,
 * caps the end at the known duration, and compares the position against both bounds. No state is
 * kept, so the result depends only on the arguments.
 */
package net.almenex.renderer.internal;

import kotlin.NoWhenBranchMatchedException;

/**
 * Computes the countdown state for a playback position from the configured offset and window.
 */
public abstract class CountdownCalculator {

    /**
     * Absolute start offset in ms. {@link OffsetMillis} is used directly; {@link OffsetPercent} is a
     * percentage of {@code durationMs}. If {@code percent} is non-negative and the duration is known,
     * the offset is capped at {@code percent * durationMs / 100}.
     */
    public static long offsetMillis(OffsetSpec offset, long durationMs, int percent) {
        long millis;
        if (offset instanceof OffsetMillis) {
            millis = ((OffsetMillis) offset).millis;
        } else {
            if (!(offset instanceof OffsetPercent)) {
                // An OffsetSpec that is neither OffsetMillis nor OffsetPercent throws here instead
                // of yielding a value.
                throw new NoWhenBranchMatchedException();
            }
            // Example: OffsetPercent(25) with durationMs 20000 gives 5000; with durationMs 0 it
            // gives 0.
            millis = ((OffsetPercent) offset).percent * durationMs / 100L;
        }
        if (percent >= 0 && durationMs > 0L) {
            // Continuing the example, percent 10 turns 5000 into min(2000, 5000) = 2000. The cap
            // can lower the offset but never raise it.
            return Math.min(percent * durationMs / 100L, millis);
        }
        return millis;
    }

    /**
     * Countdown state for a tick at {@code elapsedMs}.
     *
     * The window starts at {@link #offsetMillis} and lasts {@code windowMillis}, capped at
     * {@code durationMs} when that is known. Before the offset -> {@link CountdownNotStarted}; inside
     * the window -> {@link CountdownRemaining} with {@code (end - elapsed) / 1000 + 1} seconds; at or
     * after the end -> {@link CountdownFinished}.
     *
     * @param elapsedMs Current playback position in milliseconds.
     * @param durationMs Total duration in ms (0 if unknown).
     * @param offset Start as an absolute ms offset or a percent.
     * @param windowMillis Countdown window length in ms.
     * @param percent Cap for the start offset as a percent of duration; negative disables it.
     */
    public static AbstractRenderer countdownFor(long elapsedMs, long durationMs, OffsetSpec offset, long windowMillis, int percent) {
        if (elapsedMs < offsetMillis(offset, durationMs, percent)) {
            return CountdownNotStarted.instance;
        }
        long end = offsetMillis(offset, durationMs, percent) + windowMillis;
        if (durationMs > 0L) {
            // With an unknown duration (0), the end is the offset plus the window, uncapped.
            end = Math.min(end, durationMs);
        }
        if (elapsedMs >= end) {
            return CountdownFinished.instance;
        }
        // Example: offset 2000, window 5000, duration 20000 and elapsed 3000 give end 7000 and
        // 4000 / 1000 + 1 = 5 seconds. Elapsed 6999 still gives 1, so the count never reaches 0
        // inside the window.
        int remainingSeconds = (int) ((end - elapsedMs) / 1000L + 1L);
        return new CountdownRemaining(remainingSeconds);
    }
}
