/*
 * Stateless action state for idle, shared through the INSTANCE singleton.
 */
package unnamed;

public final class IdleState extends ActionState {
   public static final IdleState INSTANCE = new IdleState();

   public IdleState() {

   }
}
