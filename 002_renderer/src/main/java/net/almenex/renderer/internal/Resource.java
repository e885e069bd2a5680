package net.almenex.renderer.internal;

/**
 * Base type of content resources, e.g. {@link FileResource}.
 */
public abstract class Resource {}
