package net.almenex.renderer.internal;

/**
 * Base type of {@link CountdownSeconds}, {@link CountdownInactive} and {@link CountdownNone}.
 */
public abstract class Countdown {}
