/*
 * Flow that runs upstream items through a sampling stage. Each collect call wraps the downstream
 * collector in a new SamplingCollector built from this flow's sampler, sink, sampleRate and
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
    public final FlowSampler sampler;
    public final SampleSink sink;
    public final double sampleRate;
    public final SampleSettings settings;

    public SampledFlow(Flow upstream, FlowSampler sampler, SampleSink sink, double sampleRate,
            SampleSettings settings) {
        this.upstream = upstream;
        this.sampler = sampler;
        this.sink = sink;
        this.sampleRate = sampleRate;
        this.settings = settings;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object result = upstream.collect(
                new SamplingCollector(collector, sampler, sink, sampleRate, settings), continuation);
        // If upstream suspends, the suspension marker is returned so the caller's continuation
        // resumes later; if it finishes at once, Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
