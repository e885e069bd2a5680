/*
 * Singleton success result, tagged ok. Any OkResult instance equals any other, and the hash code
 * is a fixed constant.
 */
package unnamed;

public final class OkResult extends LoadResult {
   public static final OkResult INSTANCE = new OkResult();

   public final String toString() {

      return "Ok";

   }

   public final int hashCode() {

      return -1179348358;

   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         return other instanceof OkResult;
      }
   }

   public OkResult() {
      super("ok");
   }

}
