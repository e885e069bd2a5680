/*
 * Holds a single String value in a public final field.
 */
package net.almenex.renderer.internal;

/**
 * Wrapper around a text value.
 */
public final class TextValue {
    public final String value;

    public TextValue(String value) {
        this.value = value;
    }
}
