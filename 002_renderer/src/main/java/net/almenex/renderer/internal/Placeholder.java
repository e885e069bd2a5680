/*
 * Empty final class with no state or behavior.
 */
package net.almenex.renderer.internal;

public final class Placeholder {}
