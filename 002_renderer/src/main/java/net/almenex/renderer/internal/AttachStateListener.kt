/*
 * Turns View attach and detach callbacks into Boolean elements sent to a coroutine ProducerScope.
 */
package net.almenex.renderer.internal

import android.view.View
import kotlinx.coroutines.channels.ProducerScope

/**
 * Forwards attach/detach events into a producer scope: `true` for attach, `false` for
 * detach.
 */
internal class AttachStateListener(@JvmField val scope: ProducerScope<Boolean>) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Called from a plain callback without suspending. Its result is ignored, so an event that
        // cannot be delivered is dropped.
        scope.trySend(true)
    }

    override fun onViewDetachedFromWindow(v: View) {
        scope.trySend(false)
    }
}
