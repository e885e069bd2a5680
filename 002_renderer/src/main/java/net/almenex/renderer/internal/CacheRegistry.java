/*
 * Singleton with a static map kept in insertion order; remove locks the instance it is called on.
 */
package net.almenex.renderer.internal;

import java.util.LinkedHashMap;

public final class CacheRegistry {
    public static final CacheRegistry INSTANCE = new CacheRegistry();
    public static final LinkedHashMap cache = new LinkedHashMap();

    public final synchronized void remove(String key) {
        cache.remove(key);
    }
}
