/*
 * Streams a view's window-attachment state into a channel producer.
 */
package net.almenex.renderer.internal

import android.view.View
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * [ProducerScope] bridge that emits [View.isAttachedToWindow] on attach/detach events.
 *
 * Sends the current attached state immediately, then registers an
 * [AttachStateListener] on the view that feeds the channel.
 * Suspends on [awaitClose] until the channel is closed, at which point the listener is removed.
 */
internal class AttachStateProducer(private val view: VastContainerView) {

    suspend fun produce(producerScope: ProducerScope<Boolean>) {
        // Sending first gives collectors the current state before any attach or detach event
        // arrives.
        producerScope.send(view.isAttachedToWindow)
        val listener = AttachStateListener(producerScope)
        view.addOnAttachStateChangeListener(listener)
        // Suspends until the channel closes or the producer is cancelled, then unregisters the
        // listener so the view stops feeding a closed channel.
        producerScope.awaitClose { view.removeOnAttachStateChangeListener(listener) }
    }
}
