/*
 * Returns an MRAID ad's WebView from expanded to default placement. It dismisses the launcher
 * first. Then, only when the shared state reads Expanded, it moves the WebView back into the
 * container with its default layout params and records Default.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.logging.MNetLogger

internal class MraidCollapser(
    val renderer: MraidBridge,
    val state: Ref.ObjectRef<MraidState>,
    private val defaultParams: FrameLayout.LayoutParams,
    private val container: FrameLayout
) {

    val stateFlow: MutableStateFlow<SetOrientationCommand?> = MutableStateFlow(null)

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

    /**
     * Shows the ad full screen through MraidLauncher, from the Activity that hosts [context].
     * Returns false when there is no such Activity.
     */
    fun expand(
        width: Int,
        height: Int,
        context: Context,
        useCustomClose: Boolean,
        url: String,
        controller: MraidBridge,
        controls: Map<String, Any>,
        callbacks: CallbackForwarder,
        browserConfig: BrowserConfig,
    ): Boolean {
        var ctx = context
        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        val activity = ctx as? Activity ?: return false
        MNetLogger.i("MraidAdRenderer", "Expanding to ${width}x$height")
        MraidLauncher.show(this, activity, controls) {}
        return true
    }
}
