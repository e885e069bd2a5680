/*
 * OffsetSpec variant that gives the countdown start directly in milliseconds, used as is by
 * offsetMillis.
 */
package net.almenex.renderer.internal;

/**
 * Countdown start offset as an absolute number of milliseconds.
 */
public final class OffsetMillis extends OffsetSpec {
    public final long millis;

    public OffsetMillis(long millis) {
        this.millis = millis;
    }
}
