/*
 * Wraps one WrapperAd reference, fixed at construction, as a HolderBase subtype.
 */
package net.almenex.renderer.internal;

public final class AdSessionHolder extends HolderBase {
    public final WrapperAd session;

    public AdSessionHolder(WrapperAd session) {
        this.session = session;
    }
}
