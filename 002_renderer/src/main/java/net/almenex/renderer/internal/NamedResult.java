/*
 * Base for results identified by a fixed string key set at construction.
 */
package net.almenex.renderer.internal;

public abstract class NamedResult {

    public final String key;

    public NamedResult(String key) {
        this.key = key;
    }
}
