/*
 * Turns the view's attach callbacks into a Boolean flow on the main thread, keeps only the latest
 * distinct value, and runs ViewVisibilityProducer for each value, cancelling the previous run.
 */
package unnamed

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

class ViewFlowProducer(private val view: View) {
    suspend fun produce(producerScope: ProducerScope<Any?>) {
        callbackFlow<Boolean>(AttachStateProducer(view))
            .conflate()
            .distinctUntilChanged()
            .flowOn(Dispatchers.Main)
            .collectLatest(ViewVisibilityProducer(producerScope, view))
    }
}
