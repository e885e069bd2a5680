/*
 * Subclasses make at most 2 attempts unless they override getMaxAttempts().
 */
package net.almenex.renderer.internal;

/** Reports the number of attempts a request may make. */
public abstract class RetryPolicy {
    public int getMaxAttempts() {
        return 2;
    }
}
