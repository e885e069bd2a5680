/*
 * Countdown state holding a whole number of seconds. Its equality, hash and text form all depend
 * only on that count.
 */
package net.almenex.renderer.internal;

/**
 * Countdown showing the given number of seconds.
 */
public final class CountdownSeconds extends Countdown {
    public final int seconds;

    public CountdownSeconds(int seconds) {
        this.seconds = seconds;
    }

    @Override
    public final String toString() {
        // Prints as CountingDown(seconds=N), for example CountingDown(seconds=5).
        return "CountingDown(seconds=" + seconds + ')';
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(seconds);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof CountdownSeconds)) {
            return false;
        }
        CountdownSeconds other = (CountdownSeconds) o;
        return seconds == other.seconds;
    }
}
