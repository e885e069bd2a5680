/*
 * Singleton load result for parse failures, tagged parse_error. Any two instances are equal, share
 * a fixed hash code, and print as ParseError.
 */
package unnamed;

public final class ParseErrorResult extends LoadResult {

   public static final ParseErrorResult INSTANCE = new ParseErrorResult();

   public String toString() {

      return "ParseError";

   }

   public int hashCode() {

      return 1430947251;

   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         return other instanceof ParseErrorResult;
      }
   }

   public ParseErrorResult() {
      super("parse_error");
   }

}
