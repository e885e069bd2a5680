/*
 * Fetch result for an HTTP error status together with how long the request took, in milliseconds.
 * Equality and hashing cover both fields.
 */
package unnamed;

public final class TimedHttpError extends FetchResult {
   public final int code;
   public final long elapsedMs;

   public TimedHttpError(int code, long elapsedMs) {
      super();
      this.code = code;
      this.elapsedMs = elapsedMs;
   }

   public String toString() {
      // Prints HttpError, the same label HttpStatusError uses, so logs alone do not tell the two
      // types apart.
      return "HttpError(code=" + this.code + ", elapsedMs=" + this.elapsedMs + ')';
   }

   public int hashCode() {
      // The hash is 31*code + the elapsed hash; for example, code 500 with 20 ms gives 15500 + 20
      // = 15520.
      int result = Integer.hashCode(this.code);
      result = result * 31 + Long.hashCode(this.elapsedMs);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TimedHttpError)) {
         return false;
      } else {
         TimedHttpError that = (TimedHttpError)other;
         if (this.code != that.code) {
            return false;
         } else {
            return this.elapsedMs == that.elapsedMs;
         }
      }
   }
}
