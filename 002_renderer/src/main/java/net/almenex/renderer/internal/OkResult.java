/*
 * Singleton success result named "ok"; all instances compare equal.
 */
package net.almenex.renderer.internal;

/** The operation completed successfully. */
public final class OkResult extends NamedResult {
    public static final OkResult INSTANCE = new OkResult();

    public OkResult() {
        super("ok");
    }

    @Override
    public final String toString() {
        return "Ok";
    }

    /**
     * A fixed hash, consistent with equals treating every instance alike.
     */
    @Override
    public final int hashCode() {
        return -1179348358;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any other OkResult counts as equal, since the type carries no state.
        if (!(other instanceof OkResult)) {
            return false;
        }
        return true;
    }
}
