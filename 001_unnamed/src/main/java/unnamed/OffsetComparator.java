/*
 * Orders timed URLs by ascending timestampMillis. Arguments of any other type throw
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OffsetComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((TimedUrl) first).timestampMillis, ((TimedUrl) second).timestampMillis);
   }
}
