/*
 * Helpers for converting dp to pixels and for parsing hex colors with a fallback chain.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

/**
 * Scales by screen density and truncates, so 10 dp at density 1.5 gives 15.
 */
fun Context.dpToPx(dp: Int): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()

/**
 * Tries hex first, then fallback, and returns white if both fail to parse.
 */
fun parseColorOrFallback(hex: String, fallback: String): Int {
    return try {
        Color.parseColor(normalizeHexColor(hex))
    } catch (e: Exception) {
        try {
            Color.parseColor(normalizeHexColor(fallback))
        } catch (e1: Exception) {
            Color.WHITE
        }
    }
}

// Converts #RRGGBBAA into Android's #AARRGGBB form.
fun normalizeHexColor(hex: String): String {
    return if (hex.length == 9 && hex.startsWith("#")) {
        "#" + hex.substring(7, 9) + hex.substring(1, 7)
    } else {
        hex
    }
}
