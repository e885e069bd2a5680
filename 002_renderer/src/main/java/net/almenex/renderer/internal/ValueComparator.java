/*
 * Sorts IdentifiedState items ascending by id via compareValues, which places null ids first; other
 * element types fail the cast.
 */
package net.almenex.renderer.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders items by their id. */
public final class ValueComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((IdentifiedState) first).id, ((IdentifiedState) second).id);
    }
}
