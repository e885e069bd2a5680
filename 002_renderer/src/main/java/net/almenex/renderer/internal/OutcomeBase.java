package net.almenex.renderer.internal;

public abstract sealed class OutcomeBase permits WrappedResult, DoneResult, SkipResult {}
