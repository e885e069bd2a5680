/* Stand-in for media3's C constants class (net.almenex.media3 build): only TIME_UNSET is used. */
package net.almenex.media3.common;

public final class C {
    /** "No time known", e.g. the duration before the media is prepared. Equals -9223372036854775807. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
