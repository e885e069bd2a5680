/*
 * Calls sendTrackingUrls with its optional arguments defaulted. Flag bit value 2 drops the error,
 * and the integer and string arguments are always null.
 */
package net.almenex.renderer.internal;

import java.util.List;

public abstract class DefaultsHelper {
    public static void invokeWithDefaults(TrackingSender sender, List urls, CacheError error, int flags) {
        if ((flags & 2) != 0) {
            error = null;
        }
        sender.sendTrackingUrls(urls, error, null, null);
    }
}
