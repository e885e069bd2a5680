/*
 * MRAID expand properties: whether the creative draws its own close control and, if so, the size
 * it expands to.
 */
package net.almenex.renderer.internal

internal class ExpandProperties(
    var useCustomClose: Boolean = false,
    var expandedWidth: Int = 0,
    var expandedHeight: Int = 0,
)
