/*
 * Feeds a producer with a container's visibility. Unless polling is turned off, it collects
 * visibility on the main thread and drops stale and repeated values.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class ProducerLatestLambda(
    private val producer: ProducerScope<Boolean>,
    private val container: VastContainerView,
) {
    suspend fun emit(shouldPoll: Boolean?) {
        // A null value counts as true. collectLatest cancels a running updateVisibility when a
        // newer value arrives, and emit returns only when the flow ends.
        if (shouldPoll != false) {
            flow(VisibilityPollFlow(container)::emitVisibility)
                .conflate()
                .distinctUntilChanged()
                .flowOn(Dispatchers.Main)
                .collectLatest { visible -> BooleanFlowProducer(producer, visible) }
        } else {
            // With polling off, one false is sent.
            producer.send(false)
        }
    }
}
