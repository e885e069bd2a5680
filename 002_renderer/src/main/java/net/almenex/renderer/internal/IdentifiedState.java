/*
 * Pairs an AdNode with a nullable Integer id. Both are public final fields set once in the
 * constructor.
 */
package net.almenex.renderer.internal;

/**
 * An {@link AdNode} paired with an optional id.
 */
public final class IdentifiedState {
    public final Integer id;

    public final HolderBase state;

    public IdentifiedState(Integer id, HolderBase state) {
        this.id = id;
        this.state = state;
    }
}
