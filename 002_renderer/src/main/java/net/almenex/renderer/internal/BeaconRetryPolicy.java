/*
 * Value type holding a time-to-live in milliseconds, with two shared presets; equality and hashing
 * depend only on that time-to-live.
 */
package net.almenex.renderer.internal;

public final class BeaconRetryPolicy {
    public static final BeaconRetryPolicy DEFAULT = new BeaconRetryPolicy(24L * 60 * 60 * 1000); // 24 hours
    public static final BeaconRetryPolicy SHORT = new BeaconRetryPolicy(15L * 60 * 1000);         // 15 minutes

    public final int ttlMs;

    public BeaconRetryPolicy(long ttlMs) {
        // The long is narrowed to an int; both presets (86,400,000 and 900,000 ms) fit, so they
        // keep their value.
        this.ttlMs = (int) ttlMs;
    }

    @Override
    public final String toString() {
        return "BeaconRetryPolicy(ttlMs=" + (long) ttlMs + ", maxRetries=5)";
    }

    @Override
    public final int hashCode() {
        // The retry count in the hash is a constant, so two policies with equal ttlMs hash alike,
        // matching equals.
        int result = Long.hashCode(ttlMs) * 31;
        return Integer.hashCode(5) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BeaconRetryPolicy)) {
            return false;
        }
        BeaconRetryPolicy other = (BeaconRetryPolicy) o;
        return ttlMs == other.ttlMs;
    }
}
