/*
 * Exposes the StaticAdRenderer constructor as the default RendererFactory.
 */
package unnamed

val DEFAULT_STATIC_AD_RENDERER_FACTORY: RendererFactory =
    ::StaticAdRenderer
