/*
 * The orientation a setOrientationProperties command forces: portrait, landscape, or none (keep
 * the current one). orientationUpdater reads the ordinal in this order.
 */
package net.almenex.renderer.internal

enum class OrientationMode {
    PORTRAIT,
    LANDSCAPE,
    NONE,
}
