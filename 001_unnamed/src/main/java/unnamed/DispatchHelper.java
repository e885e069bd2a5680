/*
 * Adapter that forwards tracking URLs to the dispatcher, optionally dropping the options.
 */
package unnamed;

import java.util.List;

public abstract class DispatchHelper {
    public static void dispatch(TrackingUrlDispatcher trackingUrlDispatcher, List urls, DispatchOptions options, int i) {
        // Bit 2 of i discards options, so i=2 sends null while i=1 keeps the given options.
        if ((i & 2) != 0) {
            options = null;
        }
        trackingUrlDispatcher.dispatchUrls(urls, options, null, null);
    }
}
