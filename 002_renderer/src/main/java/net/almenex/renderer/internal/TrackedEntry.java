/*
 * Pairs a string key with an EmptyBase value; both fields are final.
 */
package net.almenex.renderer.internal;

public final class TrackedEntry {
    public final String key;
    public final EmptyBase value;

    public TrackedEntry(String key, EmptyBase value) {
        this.key = key;
        this.value = value;
    }
}
