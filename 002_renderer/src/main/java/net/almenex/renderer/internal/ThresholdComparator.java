/*
 * Orders NameCountPair entries by their count field through Kotlin compareValues; as a raw
 * Comparator it casts both arguments, so other element types throw ClassCastException.
 */
package net.almenex.renderer.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Sorts pending `PROGRESS-XX%` markers ascending by threshold. */
public final class ThresholdComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return ComparisonsKt.compareValues(((NameCountPair) o1).count, ((NameCountPair) o2).count);
    }
}
