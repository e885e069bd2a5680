/*
 * Applies an orientation command to the MRAID activity. PORTRAIT or LANDSCAPE sets the requested
 * orientation, while NONE or a null command leaves the current request untouched.
 */
package unnamed

import android.content.pm.ActivityInfo
import net.almenex.renderer.creative.mraid.MraidActivity

class OrientationUpdater(
    private val activity: MraidActivity,
) {
    fun update(props: SetOrientationPropertiesCommand?) {
        props ?: return
        val orientation = when (props.forceOrientation) {
            ForceOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ForceOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ForceOrientation.NONE -> null
        }
        orientation?.let(activity::setRequestedOrientation)
    }
}
