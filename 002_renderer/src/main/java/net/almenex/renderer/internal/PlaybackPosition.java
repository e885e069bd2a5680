/*
 * Value object pairing a playback position with the total duration, both in milliseconds, with
 * field-wise equality and hashing.
 */
package net.almenex.renderer.internal;

/**
 * Playback position: current position and total duration in milliseconds.
 */
public final class PlaybackPosition extends PlaybackState {
    public final long currentPositionMillis;
    public final long totalDurationMillis;

    public PlaybackPosition(long currentPositionMillis, long totalDurationMillis) {
        this.currentPositionMillis = currentPositionMillis;
        this.totalDurationMillis = totalDurationMillis;
    }

    @Override
    public final String toString() {
        return "Position(currentPositionMillis=" + currentPositionMillis + ", totalDurationMillis="
                + totalDurationMillis + ')';
    }

    @Override
    public final int hashCode() {
        // Hash is 31 × hash(current) + hash(total); for (1, 2) that gives 31 × 1 + 2 = 33, since
        // Long.hashCode of a small non-negative value is the value itself.
        int result = Long.hashCode(currentPositionMillis) * 31;
        return Long.hashCode(totalDurationMillis) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof PlaybackPosition)) {
            return false;
        }
        PlaybackPosition other = (PlaybackPosition) o;
        if (currentPositionMillis != other.currentPositionMillis) {
            return false;
        }
        if (totalDurationMillis != other.totalDurationMillis) {
            return false;
        }
        return true;
    }
}
