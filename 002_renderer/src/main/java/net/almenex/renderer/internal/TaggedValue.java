/*
 * Pairs a key with a ResourceType; both fields are final and set only by the constructor.
 */
package net.almenex.renderer.internal;

/**
 * A value tagged with a string key.
 */
public final class TaggedValue {
    public final String key;
    public final ResourceType value;

    public TaggedValue(String key, ResourceType value) {
        this.key = key;
        this.value = value;
    }
}
