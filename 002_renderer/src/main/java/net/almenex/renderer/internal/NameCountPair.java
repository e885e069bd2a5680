/*
 * Immutable pair of a name string and an integer count, with no validation.
 */
package net.almenex.renderer.internal;

public final class NameCountPair {
    public final String name;
    public final int count;
    public NameCountPair(String str, int i) {
        this.name = str;
        this.count = i;
    }
}
