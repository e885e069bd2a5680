/*
 * Renderer event carrying a single CreativeId model value.
 */
package net.almenex.renderer.internal;

public final class ContentSourceA extends AbstractRendererEvent {
    public final CreativeId model;

    public ContentSourceA(CreativeId model) {
        this.model = model;
    }
}
