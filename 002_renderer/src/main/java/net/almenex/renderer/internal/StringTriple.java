/*
 * Immutable holder of three strings, each set once; none of them is checked for null.
 */
package net.almenex.renderer.internal;

public final class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
