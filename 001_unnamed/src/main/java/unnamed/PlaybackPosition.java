/*
 * Playback event that takes a snapshot of the current position and the total duration, both in
 * milliseconds. Equality is by value over the two fields.
 */
package unnamed;

public final class PlaybackPosition extends PlaybackEvent {
   public final long currentPositionMillis;

   public final long totalDurationMillis;

   public final String toString() {
      return "Position(currentPositionMillis=" + this.currentPositionMillis + ", totalDurationMillis=" + this.totalDurationMillis + ')';
   }

   public final int hashCode() {
      // Combines the two field hashes as 31*h(current) + h(total). For example, position 5 and
      // duration 10 give 31*5 + 10 = 165, because Long.hashCode of a small non-negative long is
      // the value itself.
      int result = Long.hashCode(this.currentPositionMillis);
      result = result * 31 + Long.hashCode(this.totalDurationMillis);
      return result;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PlaybackPosition)) {
         return false;
      } else {
         PlaybackPosition that = (PlaybackPosition)other;
         if (this.currentPositionMillis != that.currentPositionMillis) {
            return false;
         } else {
            return this.totalDurationMillis == that.totalDurationMillis;
         }
      }
   }

   /**
    * Values are stored as given, with no check that the position lies within the duration.
    */
   public PlaybackPosition(long currentPositionMillis, long totalDurationMillis) {
      super();
      this.currentPositionMillis = currentPositionMillis;
      this.totalDurationMillis = totalDurationMillis;
   }
}
