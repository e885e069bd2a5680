/*
 * Wraps one fetched Config so it can travel as an EmptyBase result.
 */
package net.almenex.renderer.internal;

/** A fetched configuration snapshot. */
public final class ConfigResult extends EmptyBase {
    public final Config config;

    public ConfigResult(Config config) {
        this.config = config;
    }
}
