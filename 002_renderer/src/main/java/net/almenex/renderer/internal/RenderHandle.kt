/*
 * An ad view with its cleanup action, plus pause and resume actions that default to no-ops.
 */
package net.almenex.renderer.internal

import android.widget.FrameLayout

internal data class RenderHandle(
    val view: FrameLayout,
    val cleanup: () -> Unit,
    val pause: () -> Unit = {},
    val resume: () -> Unit = {},
)
