/*
 * Builds square FrameLayout params of side `sizePx`, anchored to one of six named positions.
 * `paddingPx` is applied as a margin from the anchored edges.
 */
package unnamed

import android.view.Gravity
import android.widget.FrameLayout

object LayoutParamsFactory {
    fun makeLayoutParams(sizePx: Int, paddingPx: Int, position: String): FrameLayout.LayoutParams {
        // Any unrecognised position string, including an empty one, falls back to "top_right".
        val validPosition = when (position) {
            "top_right", "top_left", "bottom_right",
            "bottom_left", "bottom_center", "top_center" -> position
            else -> "top_right"
        }

        val params = FrameLayout.LayoutParams(sizePx, sizePx)

        params.gravity = when (validPosition) {
            "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "bottom_center" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            "top_left" -> Gravity.TOP or Gravity.START
            "top_right" -> Gravity.TOP or Gravity.END
            "bottom_left" -> Gravity.BOTTOM or Gravity.START
            "bottom_right" -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.TOP or Gravity.END
        }

        // The vertical margin goes on whichever edge is anchored. The centred positions match
        // neither "left" nor "right", so they get no horizontal margin.
        if (validPosition.startsWith("top")) params.topMargin = paddingPx
        else params.bottomMargin = paddingPx

        if (validPosition.endsWith("left")) params.marginStart = paddingPx
        else if (validPosition.endsWith("right")) params.marginEnd = paddingPx
        return params
    }
}
