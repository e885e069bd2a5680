/*
 * Renderer event carrying a single TaggedValue model value.
 */
package net.almenex.renderer.internal;

public final class ContentSourceC extends AbstractRendererEvent {
    public final TaggedValue model;

    public ContentSourceC(TaggedValue model) {
        this.model = model;
    }
}
