/*
 * Turns lifecycle pause and resume events into a Boolean channel stream, false on pause and true
 * on resume, and keeps observing until the channel closes.
 */
package net.almenex.renderer.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Registers a [LifecycleEventObserver] on [lifecycle] and forwards pause/resume events to the
 * channel. The observer is removed when the channel closes (see [awaitClose]).
 */
internal suspend fun ProducerScope<Boolean>.observeLifecycle(lifecycle: Lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // trySend does not suspend inside the synchronous callback; a full or closed channel
            // drops the event.
            Lifecycle.Event.ON_PAUSE -> trySend(false)
            Lifecycle.Event.ON_RESUME -> trySend(true)
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    awaitClose { lifecycle.removeObserver(observer) }
}
