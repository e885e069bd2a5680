/*
 * A RendererBase subtype built from a message; it keeps no fields of its own.
 */
package net.almenex.renderer.internal;

public final class LoadFailure extends RendererBase {
    public LoadFailure(String message) {}
}
