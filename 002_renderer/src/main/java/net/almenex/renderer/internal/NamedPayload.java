/*
 * Immutable pairing of a name with an OffsetSpec, with no validation.
 */
package net.almenex.renderer.internal;

public final class NamedPayload {
    public final String name;
    public final OffsetSpec spec;
    public NamedPayload(String str, OffsetSpec offsetSpec) {
        this.name = str;
        this.spec = offsetSpec;
    }
}
