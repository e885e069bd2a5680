/*
 * Sorts consent tree nodes by ascending sectionId. Arguments of any other type throw
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class IndexComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((ConsentTreeNode) first).sectionId, ((ConsentTreeNode) second).sectionId);
   }
}
