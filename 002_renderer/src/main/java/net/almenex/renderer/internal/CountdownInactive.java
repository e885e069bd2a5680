/*
 * Stateless Countdown variant shared through its single instance field.
 */
package net.almenex.renderer.internal;

public final class CountdownInactive extends Countdown {

    public static final CountdownInactive instance = new CountdownInactive();
}
