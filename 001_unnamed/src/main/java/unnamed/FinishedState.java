/*
 * Stateless countdown state for a finished countdown, shared as INSTANCE.
 */
package unnamed;

public final class FinishedState extends CountdownState {
   public static final FinishedState INSTANCE = new FinishedState();

   public FinishedState() {

   }

}
