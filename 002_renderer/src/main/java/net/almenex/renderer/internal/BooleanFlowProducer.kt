/*
 * Suspends until the producer accepts the single given value.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.channels.ProducerScope

internal suspend fun BooleanFlowProducer(scope: ProducerScope<Boolean>, value: Boolean) {
    scope.send(value)
}
