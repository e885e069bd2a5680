/*
 * Bundles the per-ad inputs with mutable playback and lifecycle state and callback slots that
 * rendering code reads and writes. The inputs are the container, overlay, browser config,
 * callbacks, size, scope, click URL and the close-after-finish and companion choices. Only the
 * constructor-set fields are final; the rest start at their defaults of false or null.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.widget.ImageView;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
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
    public final VastContainerView container;
    public final AdOverlayLayout overlay;
    public final BrowserConfig browserConfig;
    public final MNetAdCallbacks callbacks;
    public final int width;
    public final int height;
    public final CoroutineScope scope;
    public final String clickUrl;
    public final boolean closeAfterFinishEnabled;
    public final boolean hasCompanion;
    public boolean halfAndHalfOpen;
    public CompanionView companionView;
    public boolean videoEnded;
    public ImageView replayButton;
    public Function0<Unit> onRelease;
    /**
     * A Lazy, so the session ID is created on first access and then stays the same for this
     * context.
     */
    public final Lazy sessionId;
    public Function1<String, Boolean> halfAndHalfHandler;
    public boolean showSkipButton;
    public boolean visibilityLocked;
    /**
     * Boxed so it can hold null as well as true or false; it starts as null.
     */
    public Boolean isVisible;
    public Function1<Boolean, Unit> onVisibilityChanged;
    public Function0<Unit> onReplay;

    public AdRenderContext(Context context, VastContainerView container, AdOverlayLayout overlay, BrowserConfig browserConfig,
            MNetAdCallbacks callbacks, int width, int height, CoroutineScope scope, String clickUrl,
            boolean closeAfterFinishEnabled, boolean hasCompanion) {
        this.context = context;
        this.container = container;
        this.overlay = overlay;
        this.browserConfig = browserConfig;
        this.callbacks = callbacks;
        this.width = width;
        this.height = height;
        this.scope = scope;
        this.clickUrl = clickUrl;
        this.closeAfterFinishEnabled = closeAfterFinishEnabled;
        this.hasCompanion = hasCompanion;
        // Each context gets its own UUID, e.g. two contexts for the same placement still report
        // different session IDs.
        sessionId = LazyKt.lazy(AdRenderContext::generateUuid);
    }

    public final String getHandoffId() {
        return (String) sessionId.getValue();
    }

    public static final String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
