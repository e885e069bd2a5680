/*
 * Empty abstract base class that declares no fields or methods.
 */
package net.almenex.renderer.internal;

public abstract class AdRendererBase {}
