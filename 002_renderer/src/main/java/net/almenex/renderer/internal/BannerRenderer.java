/*
 * Holds the banner renderer's shared state: the event logger, config manager and impression
 * tracker passed in, two EvictingLinkedHashMaps of 50 entries each, and a fixed table from each AdType to
 * its renderer factory singleton. Each cache gets an eviction callback when it is built. An
 * evicted render handle is released, and an evicted ad context is reported through the event
 * logger as a render-unrender event. Both static callbacks log an error naming the evicted key
 * before they act.
 */
package net.almenex.renderer.internal;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import net.almenex.renderer.logging.MNetLogger;

/**
 * Routes ads to per-type renderer factories and keeps bounded (50 entry) caches of render handles
 * and ad contexts.
 */
public final class BannerRenderer {
    public final EventLogger bridge;

    public final AdConfigManager adContext;

    public final ImpressionTracker requestFactory;

    /**
     * Render handles, capped at 50 entries. An evicted handle is released.
     */
    public final EvictingLinkedHashMap<RenderHandle> evictionCache;

    /**
     * Ad contexts, capped at 50 entries. On eviction a render-unrender event is emitted for the
     * evicted context.
     */
    public final EvictingLinkedHashMap<RenderContext> contextCache;

    public final Map<AdType, Function0<CreativeFactory>> factories;

    public BannerRenderer(EventLogger bridge, AdConfigManager adContext, ImpressionTracker requestFactory) {
        this.bridge = bridge;
        this.adContext = adContext;
        this.requestFactory = requestFactory;
        evictionCache = new EvictingLinkedHashMap<>(50, (key, handle) -> onHandleEvicted((String) key, (RenderHandle) handle));
        // The lambda passes this to the static callback so that the callback can reach bridge.
        contextCache = new EvictingLinkedHashMap<>(50, (key, context) -> onContextEvicted(this, (String) key, (RenderContext) context));
        Pair staticFactory = TuplesKt.to(AdType.STATIC, StaticAdRendererFactory.INSTANCE);
        Pair mraidFactory = TuplesKt.to(AdType.MRAID, ObjectFactory.INSTANCE.getInstance());
        Pair vastFactory = TuplesKt.to(AdType.VAST, VastAdRendererFactory.INSTANCE);
        // Kotlin mapOf gives a read-only map with factories only for STATIC, MRAID and VAST, so a
        // lookup for any other AdType returns null.
        factories = MapsKt.mapOf(new Pair[]{staticFactory, mraidFactory, vastFactory});
    }

    public static final Unit onHandleEvicted(String key, RenderHandle handle) {
        MNetLogger.INSTANCE.e("BannerRenderer",
                "handles cap=50 reached, evicting " + key + " \u2014 publisher likely forgot to release");
        // The release function value runs after the error is logged.
        handle.getCleanup().invoke();
        return Unit.INSTANCE;
    }

    public static final Unit onContextEvicted(BannerRenderer renderer, String key, RenderContext context) {
        MNetLogger.INSTANCE.e("BannerRenderer",
                "adContexts cap=50 reached, emitting rendunrender for " + key
                        + " \u2014 publisher likely forgot to release");
        // The event carries the evicted context and an empty extras map.
        renderer.bridge.logAdEvent(RenderEvent.RENDER_UNRENDER, context, MapsKt.emptyMap());
        return Unit.INSTANCE;
    }
}
