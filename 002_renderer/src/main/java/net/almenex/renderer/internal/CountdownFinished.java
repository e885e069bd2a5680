/*
 * Stateless renderer state shared through one instance, returned at or after the end of the
 * countdown window.
 */
package net.almenex.renderer.internal;

/**
 * Playback is at or after the end of the countdown window.
 */
public final class CountdownFinished extends AbstractRenderer {

    public static final CountdownFinished instance = new CountdownFinished();
}
