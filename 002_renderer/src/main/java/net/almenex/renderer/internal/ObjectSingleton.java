/*
 * A single shared StateBase instance, created when the class is loaded.
 */
package net.almenex.renderer.internal;

public final class ObjectSingleton extends StateBase {
    public static final ObjectSingleton INSTANCE = new ObjectSingleton();
}
