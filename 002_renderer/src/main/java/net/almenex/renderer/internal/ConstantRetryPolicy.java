/*
 * RetryPolicy whose settings exist only as constants in toString and hashCode; it holds no fields.
 */
package net.almenex.renderer.internal;

public final class ConstantRetryPolicy extends RetryPolicy {
    @Override
    public final String toString() {
        return "Constant(maxRetries=1, delayMs=1000, randomizationMs=1000)";
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(1) * 31;
        result = (Long.hashCode(1000L) + result) * 31;
        return Long.hashCode(1000L) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any two instances are equal, which matches the hashCode that is the same for every
        // instance.
        return o instanceof ConstantRetryPolicy;
    }
}
