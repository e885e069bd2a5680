/*
 * Empty abstract base type with no members of its own.
 */
package net.almenex.renderer.internal;

public abstract class AbstractBridgeHandler {}
