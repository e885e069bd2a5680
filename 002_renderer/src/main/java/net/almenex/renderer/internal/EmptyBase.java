package net.almenex.renderer.internal;

public abstract class EmptyBase {}
