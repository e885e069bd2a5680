/*
 * Bundles an interstitial render handle, its holder, a copy of the control values and an
 * orientation into one value.
 */
package unnamed

import net.almenex.renderer.standalone.InterstitialHolder

internal data class BridgePayload(
    val handle: InterstitialRenderHandle,
    val listener: InterstitialHolder,
    val controls: LinkedHashMap<String, Any?>,
    val orientation: Int,
) {
    override fun toString(): String =
        "Payload(handle=$handle, listener=$listener, controls=$controls, orientation=$orientation)"
}
