/*
 * Flow that wraps an upstream flow. Each collect subscribes to the upstream with a new
 * TransformingCollector that holds the downstream collector, keys, loader and skip list, so every
 * upstream emission passes through that collector.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class TransformedFlow implements Flow {
   public final Flow start;
   public final Set keys;
   public final AdLoader transform;
   public final List skipSet;

   @Override
   public Object collect(FlowCollector collector, Continuation continuation) {
      Object r = this.start.collect(new TransformingCollector(collector, this.keys, this.transform, this.skipSet), continuation);
      // Returns the suspension marker unchanged so the caller suspends; any other completion value
      // is turned into Unit.
      return r == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? r : Unit.INSTANCE;
   }

   public TransformedFlow(Flow start, Set keys, AdLoader transform, List skipSet) {

      this.start = start;
      this.keys = keys;
      this.transform = transform;
      this.skipSet = skipSet;

   }
}
