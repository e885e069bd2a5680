/*
 * A RendererBase subtype that carries a LabeledList error set at construction.
 */
package net.almenex.renderer.internal;

public final class WrappedFailure extends RendererBase {
    public final LabeledList error;

    public WrappedFailure(LabeledList error) {
        this.error = error;
    }
}
