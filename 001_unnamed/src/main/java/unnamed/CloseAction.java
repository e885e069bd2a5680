/*
 * Player command named "close", exposed as a shared singleton instance.
 */
package unnamed;

public final class CloseAction extends PlayerCommand {
    public static final CloseAction instance = new CloseAction();

    public CloseAction() {
        super("close");
    }
}
