/*
 * Stateless singleton marking the skip case of OutcomeBase.
 */
package net.almenex.renderer.internal;

public final class SkipResult extends OutcomeBase {
    public static final SkipResult INSTANCE = new SkipResult();
}
