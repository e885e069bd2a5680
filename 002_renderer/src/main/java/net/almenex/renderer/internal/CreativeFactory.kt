/*
 * An interface for building a creative's view from the render environment, a context, the ad
 * markup, the creative size, the resolved controls, the browser config, the callbacks and the
 * bid's notification URL.
 */
package net.almenex.renderer.internal

import android.content.Context

internal interface CreativeFactory {
    fun createCreative(
        env: RenderEnv,
        context: Context,
        adm: String,
        widthPx: Int,
        heightPx: Int,
        controls: Map<String, Any>,
        browserConfig: BrowserConfig,
        callbackForwarder: CallbackForwarder,
        burl: String?,
    ): RenderHandle
}
