/*
 * Stateless renderer state shared through one instance, returned by countdownFor before the offset
 * is reached.
 */
package net.almenex.renderer.internal;

/**
 * Playback has not yet reached the countdown window.
 */
public final class CountdownNotStarted extends AbstractRenderer {

    public static final CountdownNotStarted instance = new CountdownNotStarted();
}
