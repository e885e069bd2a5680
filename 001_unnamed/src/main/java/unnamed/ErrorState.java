/*
 * Stateless action state for errors, shared through the INSTANCE singleton.
 */
package unnamed;

public final class ErrorState extends ActionState {
   public static final ErrorState INSTANCE = new ErrorState();

   public ErrorState() {

   }

}
