/*
 * Adapts a stream of consent tree nodes into render view models by resolving each node's child
 * through AdLoader and passing only non-null results to the downstream collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class AdEventCollector(
    private val downstream: FlowCollector<AdRenderViewModel>,
    private val resolver: AdLoader,
    private val config: WrapperChainParams?,
    private val index: Double,
    private val stringResolver: ScreenSize
) : FlowCollector<ConsentTreeNode> {
    override suspend fun emit(value: ConsentTreeNode) {
        val child = value.child
        // Wrappers get the full chain config, while inline ads get only its aggregated wrapper
        // chain data, or null when there is no config.
        val result = when (child) {
            is WrapperHolder -> resolver.resolveWrapperAd(
                child.wrapper, config, index, stringResolver
            )
            is InlineAdWrapper -> resolver.resolveInlineAd(
                child.inlineAd, config?.aggregatedWrapperChainData, index, stringResolver
            )
        }
        if (result != null) downstream.emit(result)
    }
}
