/*
 * Value type for an HTTP failure that holds the status code and elapsed milliseconds, with
 * equality and hashing over both fields.
 */
package net.almenex.renderer.internal;

public final class TimedHttpError extends AdRendererBase {
    public final int code;
    public final long elapsedMs;


    public TimedHttpError(int code, long elapsedMs) {
        this.code = code;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final String toString() {
        return "HttpError(code=" + this.code + ", elapsedMs=" + this.elapsedMs + ')';
    }

    @Override
    public final int hashCode() {
        // Combining both fields with a factor of 31 keeps hashCode consistent with equals, which
        // compares the same two fields.
        return (Integer.hashCode(this.code) * 31) + Long.hashCode(this.elapsedMs);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also rejects null and other AdRendererBase subtypes.
        if (!(other instanceof TimedHttpError)) {
            return false;
        }
        TimedHttpError httpError = (TimedHttpError) other;
        if (this.code != httpError.code) {
            return false;
        }
        return this.elapsedMs == httpError.elapsedMs;
    }
}
