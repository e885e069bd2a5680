/*
 * Pairs a Kotlin one-argument listener with mutable, nullable start, end and paused timestamps
 * that all begin as null.
 */
package net.almenex.renderer.internal;

import kotlin.jvm.functions.Function1;

/**
 * Holds a listener together with three optional timestamps.
 */
public final class CallbackHolder {
    public final Function1 listener;

    public Long startTime;

    public Long endTime;

    public Long pausedTime;

    public CallbackHolder(Function1 listener) {
        this.listener = listener;
    }
}
