/*
 * Singleton load result for network failures, tagged network_error. Any two NetworkError instances
 * are equal and hash to the same constant.
 */
package unnamed;

public final class NetworkError extends LoadResult {
   public static final NetworkError INSTANCE = new NetworkError();

   public final String toString() {
      return "NetworkError";
   }

   public final int hashCode() {
      return -143815784;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         return other instanceof NetworkError;
      }
   }

   public NetworkError() {
      super("network_error");
   }
}
