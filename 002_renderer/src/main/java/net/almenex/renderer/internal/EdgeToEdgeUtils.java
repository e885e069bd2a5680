/*
 * Makes an activity window draw behind the system bars with a transparent navigation bar; only the
 * navigation bar colour is changed here.
 */
package net.almenex.renderer.internal;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

public abstract class EdgeToEdgeUtils {
    /**
     * Forces full edge-to-edge drawing by explicitly disabling system window fitting,
     * so the content takes the entire available screen space.
     */
    public static final void enableEdgeToEdge(Window window) {
        // Once fitting is off, the decor no longer pads the content for the system bars, so views
        // lying under the bars must apply window insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Let the window draw the system bar backgrounds itself
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Set transparent navigation bar color
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Disable the navigation bar contrast scrim on Android 10+ (API 29)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }
}
