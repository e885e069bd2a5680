/*
 * Player command named resize, with no arguments.
 */
package unnamed;

public final class ResizeCommand extends PlayerCommand {
    public ResizeCommand() {
        super("resize");
    }
}
