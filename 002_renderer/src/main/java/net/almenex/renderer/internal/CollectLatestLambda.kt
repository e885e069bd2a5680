/*
 * Turns the container's callbacks into a flow and passes only the newest distinct value to
 * ProducerLatestLambda.emit, cancelling any action still running for an older value.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * Collects the latest distinct value of a callback flow over [container], with the
 * upstream running on the main dispatcher, and hands each value to [ProducerLatestLambda]
 * together with the producer scope.
 */
internal class CollectLatestLambda(val container: VastContainerView) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        // Order matters: conflate drops values the collector is too slow for, distinctUntilChanged
        // then skips repeats, and flowOn moves only the operators above it onto Main, so
        // collection stays in the caller's context.
        callbackFlow(AttachStateProducer(container)::produce)
            .conflate()
            .distinctUntilChanged()
            .flowOn(Dispatchers.Main)
            .collectLatest(ProducerLatestLambda(scope, container)::emit)
    }
}
