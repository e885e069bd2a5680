package unnamed

import android.graphics.Color
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat

/**
 * Enables edge-to-edge display for the given window.
 * Makes the navigation bar transparent so content draws behind it.
 */
internal fun Window.applyEdgeToEdge() {
    // Content draws behind the system bars from here on.
    WindowCompat.setDecorFitsSystemWindows(this, false)
    // navigationBarColor only takes effect with this flag set.
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // This API exists from Android Q onward; it keeps the system from adding a scrim over the
        // transparent bar.
        isNavigationBarContrastEnforced = false
    }
}
