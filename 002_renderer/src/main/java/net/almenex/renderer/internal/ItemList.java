/*
 * Holds an untyped list of template items as a public final field.
 */
package net.almenex.renderer.internal;

import java.util.List;

/**
 * A list of template items. The name passed to the constructor is not retained.
 */
public final class ItemList {
    public final List items;

    public ItemList(String name, List items) {
        this.items = items;
    }
}
