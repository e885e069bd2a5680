/*
 * Feeds a view's visibility into a producer channel while enabled, and sends a single false when
 * disabled.
 */
package unnamed

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ViewVisibilityProducer(
    private val producerScope: ProducerScope<Boolean>,
    private val view: View,
) {
    @OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    suspend fun emit(enabled: Boolean) {
        if (!enabled) {
            producerScope.send(false)
        } else {
            // This suspends until the visibility flow ends or the caller is cancelled. Repeated
            // values are dropped, only the newest value is kept when the collector lags, the
            // upstream runs on Main, and collectLatest cancels a slow emit when a newer value
            // arrives.
            flow(ViewVisibilityFlow(view))
                .conflate()
                .distinctUntilChanged()
                .flowOn(Dispatchers.Main)
                .collectLatest(VisibilityEmitter(producerScope = producerScope))
        }
    }
}
