/*
 * Renderer event carrying a single TrackingId model value.
 */
package net.almenex.renderer.internal;

public final class ContentSourceB extends AbstractRendererEvent {
    public final TrackingId model;

    public ContentSourceB(TrackingId model) {
        this.model = model;
    }
}
