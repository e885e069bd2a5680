/*
 * Defines the listener type that MNetPluginRenderer.firePluginEvent delivers events to; a
 * registered PluginEventListener that does not implement it receives nothing.
 */
package net.almenex.renderer.prebid

import net.almenex.adsdk.prebid.mobile.api.rendering.pluginrenderer.PluginEventListener
import net.almenex.renderer.MNetAdEvent

/**
 * Optional event-listener contract for the Prebid plugin transport. Implement this and
 * register it through [MNetPluginRenderer.registerEventListener] to receive [MNetAdEvent]s.
 */
interface MNetPluginEventListener : PluginEventListener {
    /**
     * Receives bidWon, lifecycle and video events, each tagged with the ad's format and ad unit
     * code.
     */
    fun onEvent(event: MNetAdEvent)

    /** Name of the plugin renderer this listener belongs to. */
    override fun getPluginRendererName(): String = "MediaNetRenderer"
}
