/*
 * Sends visibility values for a view into a channel. When the caller reports the view as visible,
 * values from lifecycle.observe on the view tree's lifecycle drive checkVisibility calls on the
 * view. Otherwise a single false is sent.
 */
package unnamed

import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal suspend fun ProducerScope<Boolean>.produceVisibility(
  triggerView: View,
  isViewVisible: Boolean,
) {

  if (isViewVisible) {
    val viewTreeLifecycleOwner = triggerView.findViewTreeLifecycleOwner()
    val lifecycle = viewTreeLifecycleOwner?.lifecycle

    val visibilityFlow: Flow<Boolean> =
      if (viewTreeLifecycleOwner != null && lifecycle != null) {
        // Drops repeated values and keeps only the newest pending one, with upstream work on the
        // main dispatcher.
        callbackFlow { lifecycle.observe(this) }
          .conflate()
          .distinctUntilChanged()
          .flowOn(Dispatchers.Main)
      } else flow {}

    // collectLatest cancels an unfinished checkVisibility call when a newer value arrives.
    visibilityFlow.collectLatest { isVisible -> triggerView.checkVisibility(isVisible) }
  } else {
    send(false)
  }
}
