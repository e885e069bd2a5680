/*
 * NamedResult for an HTTP status code, named "http_" plus the code, so 404 becomes "http_404".
 * Equality and hashing use the status code alone, so two errors with the same code are
 * interchangeable.
 */
package net.almenex.renderer.internal;

public final class HttpError extends NamedResult {
    public final int statusCode;

    public HttpError(int statusCode) {
        super("http_" + statusCode);
        this.statusCode = statusCode;
    }

    @Override
    public final String toString() {
        return "HttpError(code=" + statusCode + ')';
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(statusCode);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpError)) {
            return false;
        }
        HttpError other = (HttpError) o;
        return statusCode == other.statusCode;
    }
}
