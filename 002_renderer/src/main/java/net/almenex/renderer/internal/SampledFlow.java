/*
 * Flow that runs upstream items through a sampling stage. Each collect call wraps the downstream
 * collector in a new AdTypeFlowCollector built from this flow's sampler, sink, sampleRate and
 * settings, then collects upstream into it. Nothing runs until the flow is collected.
 */
package net.almenex.renderer.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class SampledFlow implements Flow {
    public final Flow upstream;
    public final AdRenderer sampler;
    public final AdNodeConfig sink;
    public final double sampleRate;
    public final ScreenData settings;

    public SampledFlow(Flow upstream, AdRenderer sampler, AdNodeConfig sink, double sampleRate,
            ScreenData settings) {
        this.upstream = upstream;
        this.sampler = sampler;
        this.sink = sink;
        this.sampleRate = sampleRate;
        this.settings = settings;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = upstream.collect(
                new AdTypeFlowCollector(collector, sampler, sink, sampleRate, settings), continuation);
        // If upstream suspends, the suspension marker is returned so the caller's continuation
        // resumes later; if it finishes at once, Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
