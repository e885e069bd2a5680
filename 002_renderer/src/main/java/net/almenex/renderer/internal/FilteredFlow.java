/*
 * A Flow that, on each collect, wraps the downstream collector in a new CacheFilterCollector built
 * from the stored keys, idExtractor and transformer list, then collects the upstream into that
 * wrapper. Every collection therefore gets its own wrapper instance.
 */
package net.almenex.renderer.internal;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/** Flow that collects [upstream] through a [CacheFilterCollector] wrapping the downstream collector. */
public final class FilteredFlow implements Flow {
    public final Flow upstream;
    public final Set keys;
    public final AdRenderer idExtractor;
    public final List transformer;

    public FilteredFlow(Flow upstream, Set keys, AdRenderer idExtractor, List transformer) {
        this.upstream = upstream;
        this.keys = keys;
        this.idExtractor = idExtractor;
        this.transformer = transformer;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = upstream.collect(
                new CacheFilterCollector(collector, keys, idExtractor, transformer), continuation);
        // If the upstream suspended, the marker is passed back so the coroutine machinery can
        // resume this call later; otherwise completion is reported as Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
