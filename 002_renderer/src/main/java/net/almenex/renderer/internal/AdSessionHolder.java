/*
 * Wraps one AdSession3 reference, fixed at construction, as a HolderBase subtype.
 */
package net.almenex.renderer.internal;

public final class AdSessionHolder extends HolderBase {
    public final AdSession3 session;

    public AdSessionHolder(AdSession3 session) {
        this.session = session;
    }
}
