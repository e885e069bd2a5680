/*
 * Concatenates two lists into a new list and treats null as empty, so concatLists(null, null)
 * returns an empty list.
 */
package net.almenex.renderer.internal;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListUtils {
    public static final List concatLists(List list, List list2) {
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        if (list2 == null) {
            list2 = CollectionsKt.emptyList();
        }
        return CollectionsKt.plus(list, list2);
    }
}
