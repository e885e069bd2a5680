/*
 * Empty abstract base type with no members or behaviour.
 */
package net.almenex.renderer.internal;

public abstract class RendererBase {}
