/*
 * Tracking offset given as an absolute elapsed time in milliseconds.
 */
package unnamed;

public final class ElapsedMillis extends TrackingOffset {
   public final long millis;

   public ElapsedMillis(long millis) {

      this.millis = millis;

   }
}
