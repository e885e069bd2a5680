/*
 * Event with the name "resize" that carries no extra data.
 */
package net.almenex.renderer.internal;

public final class ResizeCommand extends Event {
    public ResizeCommand() {
        super("resize");
    }
}
