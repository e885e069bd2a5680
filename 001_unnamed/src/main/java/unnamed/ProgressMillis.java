/*
 * Playback event that carries only a position in milliseconds.
 */
package unnamed;

public final class ProgressMillis extends PlaybackEvent {

   public final long positionMillis;

   public ProgressMillis(long positionMillis) {

      this.positionMillis = positionMillis;

   }
}
