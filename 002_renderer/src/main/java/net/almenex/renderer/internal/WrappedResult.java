/*
 * OutcomeBase case that carries a WrappedOutcome value.
 */
package net.almenex.renderer.internal;

public final class WrappedResult extends OutcomeBase {
    public final WrappedOutcome outcome;
    public WrappedResult(WrappedOutcome wrappedOutcome) {
        this.outcome = wrappedOutcome;
    }
}
