/*
 * Stateless singleton marking the empty case of StateBase.
 */
package net.almenex.renderer.internal;

public final class EmptyResult extends StateBase {
    public static final EmptyResult INSTANCE = new EmptyResult();
}
