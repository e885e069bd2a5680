/*
 * An uncaught-exception handler that runs a callback with the thread and the throwable, then
 * forwards to an earlier handler when one was given.
 */
package net.almenex.renderer.internal;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Invokes [callback] for an uncaught exception, then passes it on to [defaultHandler] if there is one. */
public final class ChainedExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Function2<Thread, Throwable, Unit> callback;

    public ChainedExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, Function2<Thread, Throwable, Unit> callback) {
        this.defaultHandler = defaultHandler;
        this.callback = callback;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // The callback runs first, so it sees the exception before the default handler, which may
        // end the process.
        this.callback.invoke(t, e);
        Thread.UncaughtExceptionHandler handler = this.defaultHandler;
        if (handler != null) {
            handler.uncaughtException(t, e);
        }
    }
}
