/*
 * Concatenates two lists into a new list, treating null as empty; for example, null plus [a] gives
 * [a].
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListMergeKt {

   public static final List mergeLists(List first, List second) {
      return CollectionsKt.plus (
              (first != null ? first : CollectionsKt.emptyList()),
                      second != null ? second : CollectionsKt.emptyList()
              );

   }
}
