package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits `false` and `true` on [Lifecycle] transitions as a [Flow].
 *
 * - [Lifecycle.Event.ON_START] → `false`
 * - [Lifecycle.Event.ON_RESUME] → `true`
 * - All other events are ignored.
 *
 * The observer is removed when the flow is closed.
 */
internal class LifecycleEventFlow(private val lifecycle: Lifecycle) {

    /**
     * Adding the observer to a lifecycle that is already resumed replays ON_START and then
     * ON_RESUME, so a new collector gets false and then true right away.
     */
    fun events(): Flow<Boolean> = callbackFlow {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // trySend is used because the observer callback cannot suspend.
                Lifecycle.Event.ON_START -> trySend(false)
                Lifecycle.Event.ON_RESUME -> trySend(true)
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // Keeps the flow open until the collector cancels, then removes the observer so the
        // lifecycle holds no reference to it.
        awaitClose { lifecycle.removeObserver(observer) }
    }
}
