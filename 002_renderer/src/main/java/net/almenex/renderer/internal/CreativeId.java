/*
 * Holds a creative identifier string; equality is by reference, since equals is not overridden.
 */
package net.almenex.renderer.internal;

public final class CreativeId {
    /** The underlying string value. */
    public final String value;

    public CreativeId(String value) {
        this.value = value;
    }
}
