/*
 * Coroutine exception handler. It logs each uncaught exception under its tag through
 * ExceptionLogger, then passes the tag and exception to the handler registered in
 * CoroutineHandlers.exceptionHandler, if one is set.
 */
package net.almenex.renderer.internal;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineExceptionHandler;

import net.almenex.renderer.logging.MNetLogger;

public final class LoggingExceptionHandler extends
        AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {

    public final String tag;

    /**
     * The context finds this element by the key passed here.
     */
    public LoggingExceptionHandler(CoroutineExceptionHandler.Key key, String tag) {
        super(key);
        this.tag = tag;
    }

    public final void handleException(CoroutineContext context,
                                Throwable exception) {
        MNetLogger logger = MNetLogger.INSTANCE;
        StringBuilder sb = new StringBuilder("uncaught coroutine exception: ");
        ExceptionLogger.logError(exception, sb, logger, this.tag);

        try {
            // The volatile field is read once, so a concurrent reset to null between the check and
            // the call cannot cause a NullPointerException.
            Function2 handler = CoroutineHandlers.exceptionHandler;
            if (handler != null) {
                handler.invoke(tag, exception);
            }
        } catch (Throwable t) {
            // Failures of the registered handler are ignored.
        }
    }
}
