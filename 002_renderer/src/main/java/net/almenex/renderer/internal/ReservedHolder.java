/*
 * Declares an empty final class with no fields or methods of its own.
 */
package net.almenex.renderer.internal;

public final class ReservedHolder {}
