/*
 * Turns a flow of identified ad nodes into ad sources. Each wrapper or inline node is built by the
 * mapper using the collector's fixed parent config, creative size and session, and only non-null
 * results are forwarded downstream.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.flow.FlowCollector

internal class AdTypeFlowCollector(
    private val downstream: FlowCollector<OutcomeBase>,
    private val mapper: AdRenderer,
    private val adConfig: AdNodeConfig?,
    private val creativeSize: Double,
    private val session: ScreenData,
) : FlowCollector<IdentifiedState> {
    override suspend fun emit(value: IdentifiedState) {
        // Used as a value, this when covers both node kinds (any other holder gives null). Inline
        // nodes get their wrapper data from adConfig, which is null whenever adConfig is null.
        val result: OutcomeBase? = when (val node = value.state) {
            is AdSessionHolder -> mapper.buildWrapperSource(
                wrapper = node.session,
                parentConfig = adConfig,
                creativeSize = creativeSize,
                session = session,
            )
            is InlineAdNode -> mapper.buildInlineSource(
                inline = node.source,
                wrapperData = adConfig?.wrapperAdNodeData,
                creativeSize = creativeSize,
                session = session,
            )
            else -> null
        }
        // A null from the mapper drops that node; nothing is emitted for it.
        result?.let { downstream.emit(it) }
    }
}
