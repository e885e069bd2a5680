/*
 * Sorts numeric values by a three-level rank: 8 ranks 0, 7 ranks 1 and any other value ranks 2, so
 * values of equal rank compare as equal.
 */
package net.almenex.renderer.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders values so that 8 comes first, then 7, then everything else.
 */
public final class PriorityComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be non-null Number instances, or this line throws.
        int firstValue = ((Number) first).intValue();
        Integer firstRank;
        if (firstValue == 7) {
            firstRank = 1;
        } else if (firstValue == 8) {
            firstRank = 0;
        } else {
            firstRank = 2;
        }
        int secondValue = ((Number) second).intValue();
        Integer secondRank;
        if (secondValue == 7) {
            secondRank = 1;
        } else if (secondValue == 8) {
            secondRank = 0;
        } else {
            secondRank = 2;
        }
        // Example: compare(7, 3) compares ranks 1 and 2 and returns a negative number, so 7 sorts
        // before 3.
        return ComparisonsKt.compareValues(firstRank, secondRank);
    }
}
