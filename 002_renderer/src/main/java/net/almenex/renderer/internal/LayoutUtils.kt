/*
 * Turns layout sizes and color strings into the values views need. Dp values become pixels through
 * the display density. Color strings are reordered from RRGGBBAA form and then parsed with
 * Color.parseColor, with two fallbacks.
 */
package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.core.graphics.Insets

internal object LayoutUtils {

    /**
     * Calculates progress bar layout insets: the bar's height is added at the top or bottom depending on configuration.
     */
    fun progressBarInsets(context: Context, configurationParams: Map<String, Any?>): Insets {
        val edgePadPx = dpToPx(context, 16)

        // Only a Boolean true enables the bar; a missing flag or a string such as "true" leaves
        // its height at 0.
        val barHeightPx = if ((configurationParams["progress_bar_enabled"] as? Boolean) == true) {
            // Bar height is given in dp; convert to px for insets
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                IntParamReader.readIntParam("progress_bar_height", configurationParams).toFloat(),
                context.resources.displayMetrics
            ).toInt()
        } else 0

        // Any position other than exactly "top", including a missing one, puts the bar's height at
        // the bottom. Example at density 2 with a 4 dp bar at the bottom: the sides and top get 32
        // px and the bottom gets 32 + 8 = 40 px.
        val isTop = (configurationParams["progress_bar_position"] as? String) == "top"
        val top = if (isTop) edgePadPx + barHeightPx else edgePadPx
        val bottom = if (isTop) edgePadPx else edgePadPx + barHeightPx

        return Insets.of(edgePadPx, top, edgePadPx, bottom)
    }

    /**
     * Converts density pixels to actual pixels using the current display density.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        // The float result is truncated by toInt, so 1 dp at density 1.5 gives 1 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Parses [colorString], also accepting a "#RRGGBBAA" form. Falls back to [defaultColorString],
     * and returns white if both fail to parse.
     */
    fun parseColorOrDefault(colorString: String, defaultColorString: String): Int {
        return try {
            Color.parseColor(toArgbColorString(colorString))
        } catch (_: Exception) {
            try {
                Color.parseColor(toArgbColorString(defaultColorString))
            } catch (_: Exception) {
                Color.WHITE
            }
        }
    }

    /**
     * Moves the alpha of a 9-character color string to the front; other strings are returned as they are.
     */
    fun toArgbColorString(c: String): String {
        // Only the length and the leading '#' are checked, not the digits; "#FF000080" becomes
        // "#80FF0000". Bad hex still fails later in Color.parseColor and triggers the fallback.
        if (c.length == 9 && c.startsWith("#")) {
            // RRGGBBAA -> AARRGGBB
            var reorderedColor = "#"
            reorderedColor += c.substring(7, 9)
            reorderedColor += c.substring(1, 7)
            return reorderedColor
        }
        return c
    }
}
