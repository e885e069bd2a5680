/*
 * Single-field holder for a content identifier string, with no validation or equality override.
 */
package net.almenex.renderer.internal;

/**
 * Content identifier for the VAST renderer.
 */
public final class ContentId {
    /** The underlying string value. */
    public final String value;

    public ContentId(String value) {
        this.value = value;
    }
}
