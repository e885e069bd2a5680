/*
 * Logs a throwable's message at error level under the given tag, appended to the prefix already in
 * the caller's builder.
 */
package net.almenex.renderer.internal;

import net.almenex.renderer.logging.MNetLogger;

public abstract class ExceptionLogger {
    public static void logError(Throwable th, StringBuilder sb, MNetLogger mNetLogger, String str) {
        mNetLogger.e(str, sb.append(th.getMessage()).toString());
    }
}
