/*
 * Wraps one emit of null into the given collector, so downstream receives an absent container.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.flow.FlowCollector

/** Emits a single `null` value into [collector]. */
internal class EmptyFlowEmitter(
    private val collector: FlowCollector<VastContainerView?>,
) {
    /**
     * Emits `null` to the collector.
     */
    suspend fun run() {
        collector.emit(null)
    }
}
