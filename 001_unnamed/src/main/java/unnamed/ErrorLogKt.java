/*
 * Appends a throwable's message to the given builder and logs the result as an error under the
 * tag.
 */
package unnamed;

import net.almenex.renderer.logging.MNetLogger;

public abstract class ErrorLogKt {

    public static  void logError(Throwable throwable, StringBuilder sb, MNetLogger mNetLogger, String str) {

        mNetLogger.e(str, sb.append(throwable.getMessage()).toString());

    }

}
