/*
 * Pairs a label with a list of items; the list reference is kept as passed.
 */
package net.almenex.renderer.internal;

import java.util.List;

public final class NamedList {
    public final String label;
    public final List items;

    public NamedList(String label, List items) {
        this.label = label;
        this.items = items;
    }

}
