/*
 * Singleton result with the key "parse_error"; equals matches any ParseError and hashCode is
 * constant, so another instance still equals INSTANCE.
 */
package net.almenex.renderer.internal;

public final class ParseError extends NamedResult {

    public static final ParseError INSTANCE = new ParseError();

    public ParseError() {
        super("parse_error");
    }

    @Override
    public final String toString() {
        return "ParseError";
    }

    @Override
    public final int hashCode() {
        return 1430947251;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParseError)) {
            return false;
        }
        return true;
    }
}
