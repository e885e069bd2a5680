/*
 * Builds a suspend handler that maps the forced-orientation ordinal of each properties update onto
 * the activity's requested orientation.
 */
package net.almenex.renderer.internal

import android.content.pm.ActivityInfo
import net.almenex.renderer.creative.mraid.MraidActivity

/**
 * Applies the forced orientation of each [SetOrientationCommand] update to [activity]; the third orientation value
 * leaves the current orientation unchanged.
 */
internal fun orientationUpdater(activity: MraidActivity): suspend (SetOrientationCommand?) -> Unit =
  { properties ->
    if (properties != null) {
      val orientation: Int? =
        when (properties.forceOrientation.ordinal) {
          0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          // Ordinal 2 maps to null, so the activity keeps its current orientation; a null update
          // is ignored the same way.
          2 -> null
          else -> throw NoWhenBranchMatchedException()
        }
      if (orientation != null) {
        activity.requestedOrientation = orientation
      }
    }
  }
