/*
 * MRAID placement type; value is the name sent to mraidbridge.setPlacementType.
 */
package net.almenex.renderer.internal

internal enum class PlacementType(val value: String) {
    Inline("inline"),
    Interstitial("interstitial"),
}
