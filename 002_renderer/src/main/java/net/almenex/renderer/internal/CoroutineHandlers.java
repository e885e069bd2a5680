/*
 * Global volatile hooks for coroutine failures, null until assigned.
 */
package net.almenex.renderer.internal;

import kotlin.jvm.functions.Function2;

public abstract class CoroutineHandlers {
    public static volatile Function2 exceptionHandler = null;
    public static volatile Function2 fallbackHandler = null;
}
