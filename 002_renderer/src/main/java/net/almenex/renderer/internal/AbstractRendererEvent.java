/*
 * Sealed base of the three resource kinds ContentSourceA, ContentSourceB and ContentSourceC.
 */
package net.almenex.renderer.internal;

public abstract sealed class AbstractRendererEvent permits ContentSourceA, ContentSourceB, ContentSourceC {}
