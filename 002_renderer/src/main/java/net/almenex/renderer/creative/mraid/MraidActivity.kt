/*
 * Full-screen host of an expanded MRAID ad. MraidLauncher records the collapser in GlobalRefs and
 * starts this activity. onCreate moves the bridge's WebView into a full-screen layout with a close
 * button, records itself in GlobalRefs.fragmentRef so MraidLauncher.dismiss can finish it, tells
 * the page it is expanded, runs the pending action and applies each orientation request from the
 * collapser's stateFlow. Back and the close button collapse the ad. onDestroy moves the WebView
 * back and, when the ad is in its default state again, tells the page so.
 */
package net.almenex.renderer.creative.mraid

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import net.almenex.renderer.internal.BackPressCallback
import net.almenex.renderer.internal.CloseButtons
import net.almenex.renderer.internal.GlobalRefs
import net.almenex.renderer.internal.MraidCollapser
import net.almenex.renderer.internal.MraidState
import net.almenex.renderer.internal.orientationUpdater
import net.almenex.renderer.logging.MNetLogger

class MraidActivity : ComponentActivity() {

    /** The collapser this activity shows; null when onCreate finished early or after onDestroy. */
    private var collapser: MraidCollapser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val owner = GlobalRefs.activityRef.get() as? MraidCollapser
        if (owner == null) {
            MNetLogger.e(TAG, "No MRAID ad to expand, finishing")
            finish()
            return
        }
        collapser = owner
        GlobalRefs.fragmentRef = WeakReference(this)
        expandedCount++

        val webView = owner.renderer.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
        val closeButton = CloseButtons.createCloseButton(this, sizePx) { owner.collapseToDefault() }
        closeButton.layoutParams = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.TOP or Gravity.END)
        root.addView(closeButton)
        setContentView(root)

        owner.renderer.setState(MraidState.Expanded)
        GlobalRefs.pendingAction?.invoke()
        onBackPressedDispatcher.addCallback(this, BackPressCallback(owner))

        val applyOrientation = orientationUpdater(this)
        lifecycleScope.launch {
            owner.stateFlow.collect { applyOrientation(it) }
        }
        MNetLogger.i(TAG, "MRAID ad expanded")
    }

    override fun onDestroy() {
        super.onDestroy()
        val owner = collapser ?: return
        collapser = null
        expandedCount--
        // Moves the WebView back into its container if the ad is still expanded.
        owner.collapseToDefault()
        if (owner.state.element == MraidState.Default) {
            owner.renderer.setState(MraidState.Default)
        }
    }

    companion object {
        private const val TAG = "MraidActivity"

        /** How many MRAID activities are showing an expanded ad right now. */
        var expandedCount = 0
    }
}
