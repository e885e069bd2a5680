/*
 * Load failure for an HTTP status. Its tag is http_ plus the code, so 404 gives http_404. Equality
 * and hashing use only the code.
 */
package unnamed;

public final class HttpStatusError extends LoadResult {

   public final int code;

   /**
    * Any int is accepted, success codes included.
    */
   public HttpStatusError(int code) {

      super("http_" + code);
      this.code = code;

   }

   public String toString() {

      return "HttpError(code=" + this.code + ')';

   }

   public int hashCode() {

        return Integer.hashCode(this.code);

   }

   public boolean equals(Object other) {

      if (this == other) {
         return true;
      } else if (!(other instanceof HttpStatusError)) {
         return false;
      } else {
            HttpStatusError that = (HttpStatusError) other;
         return this.code == that.code;
      }
   }


}
