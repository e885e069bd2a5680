/*
 * Schedules visibility checks for an ad view on the main thread and provides static helpers that
 * gather the views overlapping or drawn above the ad. track holds the ad and its extra views only
 * through weak references. It builds a set of mutable boxes, passes them with its arguments into
 * one ImpressionVisibilityCheck runnable, and posts that runnable 200 ms later. collectCoveringViews walks
 * up from a starting view, takes each sibling that draws above it, and hands it to
 * collectVisibleViews. collectVisibleViews gathers each visible, overlapping view with its
 * on-screen rect into a shared output list.
 */
package net.almenex.renderer.internal

import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Tracks ad impressions by posting visibility checks for a view on the main thread.
 */
internal class ImpressionTracker(val callback: PendingEventStore<PendingImpression>) {

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and failures reach the
     * logging handler.
     */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO +
                LoggingExceptionHandler(CoroutineExceptionHandler.Key, "ImpressionTracker")
    )
    val cache = BeaconClient();
    val policy = BeaconRetryPolicy.DEFAULT
    /**
     * Starts tracking the impression of the given view.
     *
     * @param view The root view of the ad creative.
     * @param onImpression Callback triggered when impression is recorded.
     */
    fun track(
        view: View,
        impressionUrl: String?,
        trackedViews: List<View> = emptyList(),
        minDuration: Long,
        isActive: (() -> Boolean)? = null,
        onImpression: () -> Unit,
        noCover: Boolean = false
    ) {
        // Weak references leave the tracked views collectable while the delayed check is pending.
        val viewRef = WeakReference(view)
        val trackedViewRefs = trackedViews.map { WeakReference(it) }
        val handler = Handler(Looper.getMainLooper())
        val check = 50

        // These boxes are mutable holders shared with the runnable so it can change them. They
        // belong to this one track call and are not shared with other calls.
        val fired = Ref.BooleanRef()
        val cancelled = Ref.BooleanRef()
        val startTimeMs = Ref.LongRef()
        val hasBeenAttached = Ref.BooleanRef()
        // Starts at -1, so it differs from any non-negative value.
        val lastReportedPercent = Ref.IntRef().apply { element = -1 }

        // The value of check is passed through unchanged, as are minDuration, impressionUrl and
        // noCover.
        val runnable = ImpressionVisibilityCheck(
            fired, cancelled, viewRef,
            hasBeenAttached, startTimeMs,
            handler, isActive, this,
            trackedViewRefs, lastReportedPercent,
            noCover, check, minDuration, impressionUrl, onImpression
        )

        // Start loop after small delay
        handler.postDelayed(runnable, 200)
    }

    /**
     * Uses no impression URL, cover checks enabled (noCover false) and a 1000 ms default
     * minDuration.
     */
    fun trackWithDefaults(
        view: View,
        trackedViews: List<View> = emptyList(),
        minDuration: Long = 1000,
        isActive: (() -> Boolean)? = null,
        onImpression: () -> Unit
    ) = track(
        view = view,
        impressionUrl = null,
        trackedViews = trackedViews,
        minDuration = minDuration,
        isActive = isActive,
        onImpression = onImpression,
        noCover = false
    )

    companion object {
        /**
         * Adds [node] and its descendants that are shown, not excluded and overlap [ad] to [out],
         * each with its on-screen rect. A ViewGroup itself only counts when its background or
         * foreground is visible.
         */
        @JvmStatic
        fun collectVisibleViews(
            node: View,
            ad: View,
            out: ArrayList<Pair<View, Rect>>,
            excluded: Set<View>,
        ) {
            // A hidden or fully transparent view is skipped together with its whole subtree.
            if (!node.isShown || node.alpha <= 0f) return
            if (node in excluded) return

            val adPos = IntArray(2).also { ad.getLocationOnScreen(it) }
            val adRect = Rect(adPos[0], adPos[1], adPos[0] + ad.width, adPos[1] + ad.height)
            val nodePos = IntArray(2).also { node.getLocationOnScreen(it) }
            val nodeRect = Rect(nodePos[0], nodePos[1], nodePos[0] + node.width, nodePos[1] + node.height)

            // Rect.intersects needs a shared area, so edges that only touch do not count: node
            // (0,0,100,100) against ad (100,0,200,100) is skipped. Descent also stops here, so
            // children lying outside their parent's rect are never seen.
            if (!Rect.intersects(nodeRect, adRect)) return // doesn't overlap the ad

            if (node !is ViewGroup) {
                // Leaf views are collected with their on-screen rect.
                val rect = IntArray(2).also { node.getLocationOnScreen(it) }
                out += node to Rect(rect[0], rect[1], rect[0] + node.width, rect[1] + node.height)
                return
            }

            // A ViewGroup is only collected when its own background or foreground is visible;
            // its children are checked separately.
            val bg = node.background
            // View.getForeground exists only from API 23. On older versions only the background
            // counts.
            val fg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) node.foreground else null
            // Drawable alpha is only readable from API 19. On older versions any present drawable
            // counts as visible.
            val bgVisible = bg != null && (Build.VERSION.SDK_INT < 19 || bg.alpha > 0)
            val fgVisible = fg != null && (Build.VERSION.SDK_INT < 19 || fg.alpha > 0)
            if (bgVisible || fgVisible) {
                val rect = IntArray(2).also { node.getLocationOnScreen(it) }
                out += node to Rect(rect[0], rect[1], rect[0] + node.width, rect[1] + node.height)
            }

            // Children are visited even when the group itself was not added.
            for (i in 0 until node.childCount) {
                collectVisibleViews(node.getChildAt(i), ad, out, excluded)
            }
        }

        /**
         * Collects views that render ABOVE [startNode] within its parent group, then repeats
         * for each ancestor up to the root. The walk stops at a parent that is not visible
         * or fully transparent.
         */
        @JvmStatic
        fun collectCoveringViews(
            ad: View,
            startNode: View,
            out: ArrayList<Pair<View, Rect>>,
            excluded: Set<View>,
        ) {
            // Recursion ends when the parent is not a ViewGroup, which happens at the top of the
            // hierarchy.
            val parent = startNode.parent as? ViewGroup ?: return
            if (parent.visibility != View.VISIBLE || parent.alpha <= 0f) return

            // Elevation decides order first, and child index breaks ties. A sibling with z 4 beats
            // the start node with z 0 even at a lower index, and with equal z a later index draws
            // on top.
            val myIdx = parent.indexOfChild(startNode)
            val myZ = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) startNode.z else 0f

            for (i in 0 until parent.childCount) {
                if (i == myIdx) continue
                val sibling = parent.getChildAt(i) ?: continue
                val siblingZ = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) sibling.z else 0f
                val rendersAbove = if (siblingZ != myZ) siblingZ > myZ else i > myIdx
                if (rendersAbove) {
                    collectVisibleViews(sibling, ad, out, excluded)
                }
            }

            // Repeats one level up, so the siblings of each ancestor are also checked against the
            // same ad rect.
            collectCoveringViews(ad, parent, out, excluded)
        }
    }
}
