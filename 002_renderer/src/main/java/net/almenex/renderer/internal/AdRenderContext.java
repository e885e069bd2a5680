/*
 * Bundles the per-ad inputs with mutable playback and lifecycle state and callback slots that
 * rendering code reads and writes. The inputs are the loader, renderer, config, callbacks, size,
 * scope, placement and the autoplay and mute choices. Only the constructor-set fields are final;
 * the rest start at their defaults of false or null.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.widget.ImageView;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import net.almenex.renderer.MNetAdCallbacks;

/**
 * Shared context for ad rendering.
 *
 * Holds all the necessary information.
 */
public final class AdRenderContext {
    public final Context context;
    public final AdLoader adLoader;
    public final AdRenderer adRenderer;
    public final AdConfig adConfig;
    public final MNetAdCallbacks callbacks;
    public final int width;
    public final int height;
    public final CoroutineScope coroutineScope;
    public final String placementId;
    public final boolean autoplay;
    public final boolean muted;
    public boolean playing;
    public AdState currentState;
    public boolean completed;
    public ImageView posterView;
    public Function0 onClose;
    /**
     * A Lazy, so the session ID is created on first access and then stays the same for this
     * context.
     */
    public final Lazy sessionId;
    public Function1 onResult;
    public boolean hasStarted;
    public boolean released;
    /**
     * Boxed so it can hold null as well as true or false; it starts as null.
     */
    public Boolean lastVisible;
    public Function1 onVisibilityChanged;
    public Function0 onEnd;

    public AdRenderContext(Context context, AdLoader adLoader, AdRenderer adRenderer, AdConfig adConfig,
            MNetAdCallbacks callbacks, int width, int height, CoroutineScope coroutineScope, String placementId,
            boolean autoplay, boolean muted) {
        this.context = context;
        this.adLoader = adLoader;
        this.adRenderer = adRenderer;
        this.adConfig = adConfig;
        this.callbacks = callbacks;
        this.width = width;
        this.height = height;
        this.coroutineScope = coroutineScope;
        this.placementId = placementId;
        this.autoplay = autoplay;
        this.muted = muted;
        // Each context gets its own UUID, e.g. two contexts for the same placement still report
        // different session IDs.
        sessionId = LazyKt.lazy(AdRenderContext::generateUuid);
    }

    public static final String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
