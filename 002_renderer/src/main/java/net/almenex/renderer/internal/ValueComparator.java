/*
 * Sorts StateMachine items ascending by id via compareValues, which places null ids first; other
 * element types fail the cast.
 */
package net.almenex.renderer.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders items by their id. */
public final class ValueComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((StateMachine) first).id, ((StateMachine) second).id);
    }
}
