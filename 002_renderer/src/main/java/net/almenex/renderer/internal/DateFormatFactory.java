/*
 * Creates date formatters that use the root locale and the UTC time zone.
 */
package net.almenex.renderer.internal;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormatFactory {

    /**
     * Returns a new [SimpleDateFormat] with the given [pattern] that is always UTC.
     */
    public static final SimpleDateFormat createUtcFormat(String pattern) {
        // Locale.ROOT keeps the output independent of the device language; each call returns a new
        // instance.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
