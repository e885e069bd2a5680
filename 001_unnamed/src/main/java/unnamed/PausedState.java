/*
 * Stateless countdown state for a paused countdown, shared as INSTANCE.
 */
package unnamed;

public final class PausedState extends CountdownState {
   public static final PausedState INSTANCE = new PausedState();

   public PausedState() {

   }
}
