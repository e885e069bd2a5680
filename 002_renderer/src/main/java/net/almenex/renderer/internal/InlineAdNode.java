/*
 * AdNode variant that wraps an InlineAdSource in a public final field.
 */
package net.almenex.renderer.internal;

/**
 * Ad node wrapping an inline ad source.
 */
public final class InlineAdNode extends HolderBase {

    public final InlineAdSource source;

    public InlineAdNode(InlineAdSource source) {
        super();
        this.source = source;
    }
}
