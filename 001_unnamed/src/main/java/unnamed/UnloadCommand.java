/*
 * Player command named unload, shared through the INSTANCE singleton.
 */
package unnamed;

public final class UnloadCommand extends PlayerCommand {
    public static final UnloadCommand INSTANCE = new UnloadCommand();

    public UnloadCommand() {
        super("unload");
    }
}
