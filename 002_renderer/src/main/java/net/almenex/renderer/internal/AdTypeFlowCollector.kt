/*
 * Turns a flow of identified ad nodes into ad sources. Each wrapper or inline node is built by the
 * mapper using the collector's fixed parent config, creative size and session, and only non-null
 * results are forwarded downstream.
 */
package net.almenex.renderer.internal

import kotlinx.coroutines.flow.FlowCollector

class AdTypeFlowCollector(
    private val downstream: FlowCollector<AdSource>,
    private val mapper: AdTypeMapper,
    private val adConfig: AdNodeConfig?,
    private val creativeSize: Double,
    private val session: AdLoadSession,
) : FlowCollector<IdentifiedState<AdNodeData>> {
    override suspend fun emit(value: IdentifiedState<AdNodeData>) {
        // Used as a value, this when covers both node kinds. Inline nodes get their wrapper data
        // from adConfig, which is null whenever adConfig is null.
        val result: AdSource? = when (val node = value.state) {
            is WrapperAdNode -> mapper.buildWrapperSource(
                wrapper = node.wrapperAdNodeData,
                parentConfig = adConfig,
                creativeSize = creativeSize,
                session = session,
            )
            is InlineAdNode -> mapper.buildInlineSource(
                inline = node.inlineAdNodeData,
                wrapperData = adConfig?.wrapperAdNodeData,
                creativeSize = creativeSize,
                session = session,
            )
        }
        // A null from the mapper drops that node; nothing is emitted for it.
        result?.let { downstream.emit(it) }
    }
}
