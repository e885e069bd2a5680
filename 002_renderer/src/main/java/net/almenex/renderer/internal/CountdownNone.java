/*
 * Stateless Countdown variant shared through its single instance field.
 */
package net.almenex.renderer.internal;

public final class CountdownNone extends Countdown {

    public static final CountdownNone instance = new CountdownNone();
}
