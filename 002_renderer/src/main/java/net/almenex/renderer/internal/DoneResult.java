/*
 * Stateless singleton marking the done case of OutcomeBase.
 */
package net.almenex.renderer.internal;

public final class DoneResult extends OutcomeBase {
    public static final DoneResult INSTANCE = new DoneResult();
}
