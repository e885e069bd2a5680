/*
 * Sends a view's current window-attached state into the channel, then registers a
 * ViewAttachChannelListener and removes it once the channel closes.
 */
package unnamed

import android.view.View
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<Boolean>.produceAttachState(view: View) {
    send(view.isAttachedToWindow)
    val listener = ViewAttachChannelListener(this)
    view.addOnAttachStateChangeListener(listener)
    awaitClose { view.removeOnAttachStateChangeListener(listener) }
}
