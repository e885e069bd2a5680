/*
 * Base for pipeline events, each carrying a fixed name string.
 */
package net.almenex.renderer.internal;

/** A pipeline event identified by its name. */
public abstract class Event {
    public final String name;

    public Event(String name) {
        this.name = name;
    }
}
