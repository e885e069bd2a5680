/*
 * Stateless event named "unload", with a shared INSTANCE available for reuse.
 */
package net.almenex.renderer.internal;

/** The player is being torn down. */
public final class UnloadEvent extends Event {
    public static final UnloadEvent INSTANCE = new UnloadEvent();

    public UnloadEvent() {
        super("unload");
    }
}
