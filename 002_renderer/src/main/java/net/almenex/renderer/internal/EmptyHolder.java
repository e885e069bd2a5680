package net.almenex.renderer.internal;

/** A marker that carries no payload. */
public final class EmptyHolder {}
