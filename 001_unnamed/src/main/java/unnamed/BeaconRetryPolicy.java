/*
 * Value object for beacon retry settings, where only the TTL varies and the retry count is fixed
 * at 5.
 */
package unnamed;

public final class BeaconRetryPolicy {
    public final long ttlMs;

    public BeaconRetryPolicy(long j) {
        this.ttlMs = j;
    }

    public String toString() {
        // maxRetries is not a field, so every instance reports 5.
        return "BeaconRetryPolicy(ttlMs=" + this.ttlMs + ", maxRetries=5)";
    }

    public int hashCode() {
        // The constant 5 hash is the same for all instances, so the hash varies only with ttlMs,
        // consistent with equals.
        return (Long.hashCode(this.ttlMs) * 31) + Integer.hashCode(5);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BeaconRetryPolicy)) {
            return false;
        }
        return this.ttlMs == ((BeaconRetryPolicy) obj).ttlMs;
    }

    /**
     * 86,400,000 ms equals 24 hours.
     */
    public static final BeaconRetryPolicy ONE_DAY = new BeaconRetryPolicy(86400000L);
    /**
     * 900,000 ms equals 15 minutes.
     */
    public static final BeaconRetryPolicy FIFTEEN_MINUTES = new BeaconRetryPolicy(900000L);
}
