/*
 * Static hash-combine step.
 */
package net.almenex.renderer.internal;

/**
 * Shared hash-combine step.
 */
public abstract class HashUtil {

    /**
     * Returns {@code (value.hashCode() + seed) * multiplier}.
     */
    public static int hashCombine(int seed, int multiplier, String value) {
        // Integer arithmetic wraps on overflow, so large hashes can give negative results without
        // any error.
        return (value.hashCode() + seed) * multiplier;
    }
}
