/*
 * Flow that passes upstream values through an EventFlow collector built from the loader, chain
 * params, threshold and screen size. Collecting it collects upstream once and adds no state of its
 * own between collections.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ThrottledFlow implements Flow {
    public final Flow upstream;
    public final AdLoader transformer;
    public final WrapperChainParams scheduler;
    public final double threshold;
    public final ScreenSize policy;

    public ThrottledFlow(Flow flow, AdLoader transformer, WrapperChainParams scheduler, double d, ScreenSize policy) {
        this.upstream = flow;
        this.transformer = transformer;
        this.scheduler = scheduler;
        this.threshold = d;
        this.policy = policy;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation $completion) {
        Object ret;
        Flow flow = this.upstream;
        // Each collect call builds a fresh EventFlow around the downstream collector, so separate
        // collections share no per-collection state.
        ret = flow.collect(new EventFlow(flowCollector, this.transformer, this.scheduler, this.threshold, this.policy), $completion);
        // Passes the suspension marker through when upstream suspended, otherwise returns Unit to
        // signal completion.
        return ret == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? ret : Unit.INSTANCE;
    }
}
