/*
 * Tracks whether the ad view counts as visible by combining the view's shown state with an active
 * flag toggled by lifecycle start and stop.
 */
package unnamed

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class VisibilityObserver(
    private val viewState: AdViewState,
) : DefaultLifecycleObserver {
    private fun updateVisibility() {
        viewState.visibilityState.value = viewState.view.isShown && viewState.active
    }

    override fun onStart(owner: LifecycleOwner) {
        viewState.active = true
        // Posted, so isShown is read on a later pass of the view's message queue rather than
        // during onStart.
        viewState.view.post { updateVisibility() }
    }

    override fun onStop(owner: LifecycleOwner) {
        viewState.active = false
        // Since active was just cleared, this always stores false.
        viewState.visibilityState.value = viewState.view.isShown && viewState.active
    }
}
