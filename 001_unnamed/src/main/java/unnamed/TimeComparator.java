/*
 * Orders tracked URLs by their ascending order field. Arguments of any other type throw
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TimeComparator implements Comparator {

   @Override
   public final int compare(Object first, Object second) {

      return ComparisonsKt.compareValues(((TrackedUrl) first).order, ((TrackedUrl) second).order);

   }

}
