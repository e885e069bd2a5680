/*
 * Wraps one fetched RendererConfig so it can travel as an EmptyBase result.
 */
package net.almenex.renderer.internal;

/** A fetched configuration snapshot. */
public final class ConfigResult extends EmptyBase {
    public final RendererConfig config;

    public ConfigResult(RendererConfig config) {
        this.config = config;
    }
}
