/*
 * Singleton result named "network_error", printed as NetworkError, whose instances are all equal.
 */
package net.almenex.renderer.internal;

/** The operation failed due to a network error. */
public final class NetworkErrorResult extends NamedResult {
    public static final NetworkErrorResult INSTANCE = new NetworkErrorResult();

    public NetworkErrorResult() {
        super("network_error");
    }

    @Override
    public final String toString() {
        return "NetworkError";
    }

    /**
     * A constant hash, so every instance hashes alike as equals requires.
     */
    @Override
    public final int hashCode() {
        return -143815784;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality depends only on type, as the class holds no state.
        if (!(other instanceof NetworkErrorResult)) {
            return false;
        }
        return true;
    }
}
