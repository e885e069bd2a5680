/*
 * Empty abstract base type declaring no members of its own.
 */
package net.almenex.renderer.internal;

public abstract class HolderBase {}
