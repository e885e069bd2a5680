/*
 * Subclasses report schema version 2 unless they override version().
 */
package net.almenex.renderer.internal;

/** Reports a schema version. */
public abstract class Versioned {
    public int version() {
        return 2;
    }
}
