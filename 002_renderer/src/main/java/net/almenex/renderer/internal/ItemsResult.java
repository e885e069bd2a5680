/*
 * Carries a list of items as an EmptyBase result.
 */
package net.almenex.renderer.internal;

import java.util.List;

public final class ItemsResult extends EmptyBase {
    public final List items;

    public ItemsResult(List items) {
        this.items = items;
    }
}
