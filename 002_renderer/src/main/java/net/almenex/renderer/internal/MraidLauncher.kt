/*
 * Keeps at most one MRAID collapser presented full screen, with GlobalRefs as the single shared
 * record of what is showing. show calls dismiss first, so it proceeds only when nothing is shown
 * or the same collapser holds the slot, and only then writes the new state and starts
 * MraidActivity.
 */
package net.almenex.renderer.internal

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import java.lang.ref.WeakReference
import net.almenex.renderer.creative.mraid.MraidActivity

/** Shows and dismisses the full-screen MRAID interstitial. */
internal object MraidLauncher {

    /**
     * Launches the full-screen MRAID interstitial activity for [collapser].
     *
     * Does nothing when a different collapser is currently shown. Otherwise the shared
     * state in [GlobalRefs] is replaced with [collapser], [extras] and [pendingAction]
     * before the activity is started without a transition animation.
     */
    fun show(
        collapser: MraidCollapser,
        activity: Activity,
        extras: Map<*, *>,
        pendingAction: () -> Unit,
    ) {
        // Re-showing the same collapser first dismisses it, which finishes its running overlay
        // before a new one starts.
        if (!dismiss(collapser)) return
        GlobalRefs.activityRef   = WeakReference(collapser)
        GlobalRefs.extras        = extras
        GlobalRefs.pendingAction = pendingAction
        activity.startActivity(Intent(activity, MraidActivity::class.java))
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Dismisses [collapser] from the overlay when it is currently presented.
     *
     * Returns `false` without touching any global state when a *different* collapser is
     * showing. Otherwise clears the shared state, detaches the shown view from its parent,
     * finishes the overlay activity and returns `true`.
     */
    fun dismiss(collapser: MraidCollapser): Boolean {
        val current = GlobalRefs.activityRef.get() as MraidCollapser?
        // A null referent, whether never set or already collected, counts as a free slot, so
        // dismissal goes ahead.
        if (current != null && current != collapser) return false

        GlobalRefs.activityRef   = WeakReference(null)
        GlobalRefs.extras        = emptyMap<Any?, Any?>()
        GlobalRefs.pendingAction = null

        // Detach the shown view from its current parent
        (current?.renderer?.webView?.parent as? ViewGroup)
            ?.removeView(current?.renderer?.webView)

        // Clearing fragmentRef after finishing means a repeated dismiss has nothing left to
        // finish.
        (GlobalRefs.fragmentRef.get() as Activity?)?.finish()
        GlobalRefs.fragmentRef = WeakReference(null)
        return true
    }
}
