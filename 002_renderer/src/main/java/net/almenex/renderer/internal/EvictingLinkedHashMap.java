/*
 * LinkedHashMap in insertion order that holds at most maxSize entries; when an insert pushes it
 * over the limit, it reports the oldest entry to onEvicted and then removes it.
 */
package net.almenex.renderer.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EvictingLinkedHashMap<V> extends LinkedHashMap<String, V> {
    public final int maxSize;
    public final Function2<? super String, ? super V, Unit> onEvicted;

    public EvictingLinkedHashMap(int maxSize, Function2<? super String, ? super V, Unit> onEvicted) {
        super();
        this.maxSize = maxSize;
        this.onEvicted = onEvicted;
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be positive, got " + maxSize);
        }
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<String, V> eldest) {
        // Runs after each put. Example with maxSize 2: putting a, b, c makes the size 3, so
        // onEvicted gets a's key and value and a is removed; replacing an existing key keeps its
        // position and evicts nothing.
        if (size() > maxSize) {
            onEvicted.invoke(eldest.getKey(), eldest.getValue());
            return true;
        }
        return false;
    }
}
