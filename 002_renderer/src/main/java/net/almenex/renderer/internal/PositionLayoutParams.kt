/*
 * Builds square FrameLayout params anchored at one of six corner or edge-centre names. Any unknown
 * name falls back to top_right. The single margin value goes on the anchored vertical side, and
 * also on the anchored horizontal side for left or right positions.
 */
package net.almenex.renderer.internal

import android.view.Gravity
import android.widget.FrameLayout

internal object PositionLayoutParams {
  @JvmStatic
  fun layoutParamsFor(size: Int, topMargin: Int, position: String) = FrameLayout.LayoutParams(size, size)
    .apply {
      // For example, "middle" becomes top_right, which gives TOP|END gravity with topMargin and
      // marginEnd set.
      val pos = when (position) {
        "top_left",
        "top_right",
        "top_center",
        "bottom_left",
        "bottom_right",
        "bottom_center" -> position
        else -> "top_right"
      }
      gravity = when (pos) {
        "top_left" -> Gravity.TOP or Gravity.START
        "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        "bottom_left" -> Gravity.BOTTOM or Gravity.START
        "bottom_right" -> Gravity.BOTTOM or Gravity.END
        "bottom_center" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        else -> Gravity.TOP or Gravity.END
      }
      if (pos.startsWith("top")) {
        this.topMargin = topMargin
      } else {
        bottomMargin = topMargin
      }
      if (pos.endsWith("left")) {
        marginStart = topMargin
      } else if (pos.endsWith("right")) {
        marginEnd = topMargin
      }
      // keep the default value for horizontal margins, because no sides to adjust.
    }
}
