/*
 * Tracking offset expressed as a percentage rather than an absolute time.
 */
package unnamed;

public final class PercentSkipOffset extends TrackingOffset {
    public final int percent;

    public PercentSkipOffset(int percent) {
        this.percent = percent;
    }
}
