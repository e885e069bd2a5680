/*
 * Holds a tracking identifier string without validation or equals override.
 */
package net.almenex.renderer.internal;

public final class TrackingId {
    /** The underlying string value. */
    public final String value;

    public TrackingId(String value) {
        this.value = value;
    }
}
