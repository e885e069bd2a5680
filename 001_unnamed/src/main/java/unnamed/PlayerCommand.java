/*
 * Base for player commands, each identified by a fixed string name.
 */
package unnamed;

public abstract class PlayerCommand {

   public final String name;

   public PlayerCommand(String name) {
      this.name = name;
   }
}
