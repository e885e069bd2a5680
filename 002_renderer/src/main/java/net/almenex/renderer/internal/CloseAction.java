/*
 * Event named "close", with a shared CLOSE instance for reuse.
 */
package net.almenex.renderer.internal;

public final class CloseAction extends Event {

    public static final CloseAction CLOSE = new CloseAction();

    public CloseAction() {
        super("close");
    }
}
