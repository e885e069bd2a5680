/*
 * An interface for building a Creative from a renderer config, a context, a payload, an implied
 * container size in dp, a player config map, callbacks and an id.
 */
package net.almenex.renderer.internal;

import android.content.Context;

import java.util.Map;

public interface CreativeFactory {
    Creative createCreative(
            RendererConfig renderConfig,
            Context ctx,
            String payload,
            int impliedContainerWidthDp,
            int impliedContainerHeightDp,
            Map playerConfig,
            RendererCallback callback,
            CallbackForwarder forwarder,
            String cdbId);
}
