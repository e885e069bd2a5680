/*
 * Value pair of a URL string and a duration in milliseconds, both public final fields set once.
 */
package net.almenex.renderer.internal;

/**
 * A URL paired with a duration in milliseconds.
 */
public final class UrlWithDuration {
    public final String url;
    public final long durationMs;

    public UrlWithDuration(String url, long durationMs) {
        this.url = url;
        this.durationMs = durationMs;
    }
}
