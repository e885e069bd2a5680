/*
 * MRAID view state. value is the name sent to mraidbridge.setState. The order matters: the close
 * command branches on ordinal (1, Hidden, ignores a close; 3, Expanded, collapses).
 */
package net.almenex.renderer.internal

internal enum class MraidState(val value: String) {
    Loading("loading"),
    Hidden("hidden"),
    Default("default"),
    Expanded("expanded"),
    Error("error"),
}
