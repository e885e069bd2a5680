/*
 * Pairs a name with a list of Boolean items; the list reference is kept exactly as passed, not
 * copied.
 */
package net.almenex.renderer.internal;

import java.util.List;

public final class LabeledList {

    public final List<IdentifiedState> items;
    public final String name;

    public LabeledList(String name, List<IdentifiedState> items) {
        this.items = items;
        this.name = name;
    }
}
