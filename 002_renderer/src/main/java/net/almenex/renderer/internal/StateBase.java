/*
 * Empty abstract base for state singletons such as PendingResult and EmptyResult.
 */
package net.almenex.renderer.internal;

public abstract class StateBase {}
