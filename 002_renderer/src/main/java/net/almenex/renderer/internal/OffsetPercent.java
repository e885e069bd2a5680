/*
 * OffsetSpec variant whose int percent is scaled by the duration in
 * CountdownCalculator.offsetMillis.
 */
package net.almenex.renderer.internal;

/**
 * Countdown start offset as a percent of the total duration.
 */
public final class OffsetPercent extends OffsetSpec {
    public final int percent;

    public OffsetPercent(int percent) {
        this.percent = percent;
    }
}
