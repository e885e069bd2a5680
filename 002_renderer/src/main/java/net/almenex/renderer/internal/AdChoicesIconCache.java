/*
 * Static state for one shared AdChoices icon download: the cached bitmap, the loading flag and the
 * waiting callbacks, guarded by locking INSTANCE.
 */
package net.almenex.renderer.internal;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class AdChoicesIconCache {
    public static final AdChoicesIconCache INSTANCE = new AdChoicesIconCache();
    public static Bitmap cachedBitmap;
    public static String cachedUrl;
    public static boolean loading;
    public static final ArrayList pendingCallbacks = new ArrayList<>();
}
