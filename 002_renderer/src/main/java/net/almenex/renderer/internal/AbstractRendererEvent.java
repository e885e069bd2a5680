/*
 * Declares an empty abstract base class with no fields or methods.
 */
package net.almenex.renderer.internal;

public abstract class AbstractRendererEvent {}
