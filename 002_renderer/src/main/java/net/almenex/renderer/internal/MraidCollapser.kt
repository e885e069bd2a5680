/*
 * Returns an MRAID ad's WebView from expanded to default placement. It dismisses the launcher
 * first. Then, only when the shared state reads Expanded, it moves the WebView back into the
 * container with its default layout params and records Default.
 */
package net.almenex.renderer.internal

import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.logging.MNetLogger

internal class MraidCollapser(
    private val renderer: MediaCacheManager,
    private val state: Ref.ObjectRef<MraidState?>,
    private val defaultParams: FrameLayout.LayoutParams,
    private val container: FrameLayout
) {

    val stateFlow: MutableStateFlow<StateChangeEvent?> = MutableStateFlow(null)

    fun collapseToDefault() {
        // Value is read but not used
        MraidActivity.expandedCount
        MraidLauncher.dismiss(this)
        if (state.element == MraidState.Expanded
        ) {
            // The view must be detached from its current parent first, because addView throws if
            // the view still has a parent.
            val parent = renderer.webView.getParent() as? ViewGroup
            parent?.removeView(renderer.webView)
            renderer.webView.setLayoutParams(defaultParams)
            // Index 0 puts the WebView beneath any other children of the container.
            container.addView(renderer.webView, 0)
            state.element = MraidState.Default
            MNetLogger.i("MraidAdRenderer", "Collapsed back to default (JS notification pending Activity destroy)")
        }
    }
}
