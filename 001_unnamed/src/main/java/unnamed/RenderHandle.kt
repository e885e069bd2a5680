/*
 * Pairs a rendered FrameLayout with its cleanup callback and pause/resume hooks, which default to
 * no-ops.
 */
package unnamed

import android.widget.FrameLayout

data class RenderHandle(
    val view: FrameLayout,
    val cleanup: () -> Unit,
    val pause: () -> Unit = ::ignorePause,
    val resume: () -> Unit = ::ignoreResume
) {
    internal companion object {
        fun ignorePause() {}
        fun ignoreResume() {}
    }
}
