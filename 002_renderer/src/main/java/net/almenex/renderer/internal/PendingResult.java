/*
 * Stateless singleton marking the pending case of StateBase.
 */
package net.almenex.renderer.internal;

public final class PendingResult extends StateBase {
    public static final PendingResult INSTANCE = new PendingResult();
}
