/*
 * Moves an expanded MRAID web view back into its inline container. collapse first asks
 * MraidActivityLauncher to close the active controller. Only when the shared state ref reads
 * Expanded does it reparent the web view, restore its default layout params and set the state to
 * Default.
 */
package unnamed

import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import net.almenex.renderer.creative.mraid.MraidActivity
import net.almenex.renderer.logging.MNetLogger

class MraidCollapseHandler(
    private val webViewHolder: MraidBridge,
    private val stateRef: Ref.ObjectRef<MraidState>,
    private val defaultLayoutParams: FrameLayout.LayoutParams,
    private val container: FrameLayout
) {
    val stateFlow = MutableStateFlow<MraidStateUpdateCommand?>(null)
    fun collapse() {
        MraidActivity.activeCount
        MraidActivityLauncher.closeActiveController(this)

        if (stateRef.element == MraidState.Expanded) {
            // Webview expand mode — move back to container
            (webViewHolder.webViewRef.parent as? ViewGroup)?.removeView(webViewHolder.webViewRef)
            webViewHolder.webViewRef.let { it.layoutParams = defaultLayoutParams }
            // Index 0 places the web view beneath any other children already in the container.
            container.addView(webViewHolder.webViewRef, 0)
            stateRef.element = MraidState.Default
            MNetLogger.i(
                "MraidAdRenderer",
                "Collapsed back to default (JS notification pending Activity destroy)"
            )
        }
    }
}
