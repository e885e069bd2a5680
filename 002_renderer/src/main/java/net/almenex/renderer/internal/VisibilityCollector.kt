/*
 * Streams whether the container view's host is started into a Boolean producer, but only when an
 * end card is available; otherwise it sends a single false and returns. The started state comes
 * from the view tree's lifecycle, observed on the main thread, with a fixed true when no owner is
 * found. The function suspends while collecting, so it keeps the producer open until the caller's
 * scope is cancelled or the flow ends.
 */
package net.almenex.renderer.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal suspend fun VisibilityCollector(
    scope: ProducerScope<Boolean>,
    view: VastContainerView,
    endCardAvailable: Boolean,
) {
    val conflationJob =
        if (endCardAvailable) {

            val lifecycle = view.findViewTreeLifecycleOwner()?.lifecycle
            if (lifecycle != null) {
                // The observer is added and removed on the main thread through flowOn below;
                // awaitClose keeps the flow alive until the collector cancels, then detaches the
                // observer.
                callbackFlow {
                        val observer =
                            object : LifecycleEventObserver {
                                override fun onStateChanged(
                                    source: LifecycleOwner,
                                    event: Lifecycle.Event,
                                ) {
                                    if (
                                        event == Lifecycle.Event.ON_START ||
                                            event == Lifecycle.Event.ON_STOP
                                    ) {
                                        val isStarted =
                                            lifecycle.currentState.isAtLeast(
                                                Lifecycle.State.STARTED
                                            )
                                        trySend(isStarted)
                                    }
                                }
                            }
                        lifecycle.addObserver(observer)
                        // Seeds the current value, since addObserver can also replay ON_START to a
                        // started owner; distinctUntilChanged then drops the repeated true.
                        trySend(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                        awaitClose { lifecycle.removeObserver(observer) }
                    }
                    .conflate()
                    .distinctUntilChanged()
                    .flowOn(Dispatchers.Main)
            } else {
                // Without a lifecycle owner the view is treated as started.
                flow { emit(true) }
            }
        } else {
            scope.send(false)
            null
        }
    conflationJob?.collectLatest { isVisible -> scope.send(isVisible) }
}
