/*
 * Orders integer codes by a fixed rank instead of their numeric value.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PriorityComparator implements Comparator {
    @Override
    public int compare(Object num, Object obj) {
        // Tracing compare(8, 3) gives ranks 0 and 2, a negative result, so 8 comes first.
        // Compare(5, 9) gives ranks 2 and 2, which is a tie.
        return ComparisonsKt.compareValues(assignSequentialKeys(((Number) num).intValue()), assignSequentialKeys(((Number) obj).intValue()));
    }

    // 8 sorts first, then 7, then everything else
    private final Integer assignSequentialKeys(int var) {
        if (var != 7) {
            if (var != 8) {
                return 2;
            }
            return 0;
        }
        return 1;
    }
}
