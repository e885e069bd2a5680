/*
 * Abstract RetryPolicy subtype that adds no members of its own.
 */
package net.almenex.renderer.internal;

public abstract class AbstractRetryPolicy extends RetryPolicy {}
