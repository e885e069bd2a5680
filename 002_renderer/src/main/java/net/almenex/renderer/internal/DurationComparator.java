/*
 * Orders UrlWithDuration items by ascending durationMs, for sorting lists of them.
 */
package net.almenex.renderer.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DurationComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((UrlWithDuration) obj).durationMs, ((UrlWithDuration) obj2).durationMs);
    }
}
