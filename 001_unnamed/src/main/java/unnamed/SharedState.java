/*
 * Process-wide static slots for the last bitmap and URL, a loaded flag and a shared event list.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class SharedState {
    public static final SharedState INSTANCE = new SharedState();
    public static Bitmap lastBitmap;
    public static String lastUrl;
    public static boolean loaded;
    public static final ArrayList events = new ArrayList<>();

}
