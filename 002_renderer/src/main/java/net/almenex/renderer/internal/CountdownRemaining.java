/*
 * Renderer state for an active countdown. Its equality, hash and text form depend only on
 * remainingSeconds.
 */
package net.almenex.renderer.internal;

/**
 * Countdown is showing.
 *
 * remainingSeconds: seconds remaining (at least 1).
 */
public final class CountdownRemaining extends AbstractRenderer {
    public final int remainingSeconds;

    public CountdownRemaining(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    @Override
    public final String toString() {
        // The text form starts with the same CountingDown prefix that CountdownSeconds uses, so a
        // log line alone does not tell the two apart.
        return "CountingDown(remainingSeconds=" + remainingSeconds + ')';
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(remainingSeconds);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Rejects null and other state classes, including a CountdownSeconds with the same number.
        if (!(o instanceof CountdownRemaining)) {
            return false;
        }
        CountdownRemaining other = (CountdownRemaining) o;
        return remainingSeconds == other.remainingSeconds;
    }
}
