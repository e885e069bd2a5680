package unnamed

import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.almenex.renderer.logging.MNetLogger

/**
 * Tracks when an ad view has stayed visible on screen long enough to count as an
 * impression, then fires the impression URL.
 */
internal class ImpressionTracker2(
    val eventSink: ImpressionStore?,
) {
    val beaconClient = BeaconClient()
    val retryPolicy = BeaconRetryPolicy.IMPRESSION
    /**
     * SupervisorJob keeps one failed beacon from cancelling later sends, and uncaught errors go to
     * the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(tag = "ImpressionTracker"),
    )

    /**
     * Polls view every 200 ms on the main thread. onVisible fires once, on the first tick with any
     * visible area. onImpression fires once, after the view has stayed visible for
     * visibleDurationMs without a break. Polling then stops.
     */
    fun trackImpression(
        view: FrameLayout,
        impressionUrl: String?,
        friendlyObstructions: List<View> = emptyList(),
        visibleDurationMs: Long = 1000L,
        onVisible: (() -> Unit)? = null,
        onImpression: (() -> Unit)?,
    ) {
        // Held weakly so polling never keeps a detached ad alive; once the view is collected, the
        // loop ends quietly.
        val viewRef = WeakReference(view)
        val friendlyRefs = friendlyObstructions.map { WeakReference(it) }
        val handler = Handler(Looper.getMainLooper())
        // These locals are read and written only by the runnable on the main looper, so they need
        // no synchronization.
        var finished = false
        var visibleNotified = false
        var visibleSince = 0L
        var visible = false
        var lastVisiblePct = -1
        // Polls the view's on-screen visibility on the main thread until the impression fires
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (finished) return
                val target = viewRef.get()
                if (target == null) {
                    finished = true
                    return
                }

                var visiblePct = 0
                val visibleRect = Rect()
                // Long math so a large view's width times height cannot overflow Int.
                val total = target.width.toLong() * target.height
                // A zero-sized, hidden or fully off-screen view stays at 0%. The total > 0 check
                // also guards the division below.
                if (total > 0 && target.isShown && target.getGlobalVisibleRect(visibleRect)) {
                    val location = IntArray(2)
                    target.getLocationOnScreen(location)
                    val adRect =
                        Rect(location[0], location[1], location[0] + target.width, location[1] + target.height)
                    // Friendly views are resolved on every tick, so ones that were collected
                    // simply stop being excluded.
                    val excluded = friendlyRefs.mapNotNullTo(HashSet<View>()) { it.get() }
                    val obstructions = ArrayList<Pair<View, Rect>>()
                    // The upward walk starts at the ad itself, so only views drawn above it are
                    // gathered.
                    collectObstructionsAbove(target, target, obstructions, excluded)
                    var covered = 0L
                    // The visible rect is in window coordinates; shift it to screen coordinates.
                    val inWindow = IntArray(2)
                    target.getLocationInWindow(inWindow)
                    val visibleOnScreen = Rect(visibleRect)
                    visibleOnScreen.offset(location[0] - inWindow[0], location[1] - inWindow[1])
                    for ((_, rect) in obstructions) {
                        val overlap = Rect()
                        if (overlap.setIntersect(rect, visibleOnScreen)) {
                            covered += overlap.width().toLong() * overlap.height()
                        }
                    }
                    // Visible area minus covered area, floored at zero. Example: total 300x250 =
                    // 75000, fully on screen, with one 300x50 overlay covering 15000, gives shown
                    // 60000 and 80%.
                    val shown = (visibleRect.width().toLong() * visibleRect.height() - covered).coerceAtLeast(0L)
                    visiblePct = (shown * 100 / total).toInt().coerceAtMost(100)
                }

                if (visiblePct != lastVisiblePct) {
                    lastVisiblePct = visiblePct
                    MNetLogger.d("ImpressionTracker", "visible $visiblePct%")
                }

                // uptimeMillis does not jump when the wall clock is changed.
                val now = SystemClock.uptimeMillis()
                // Any visible area above 0% counts as visible.
                if (visiblePct > 0) {
                    if (!visibleNotified) {
                        visibleNotified = true
                        onVisible?.invoke()
                    }
                    if (!visible) {
                        visible = true
                        // The dwell timer starts at the first visible tick. With the defaults, the
                        // impression fires five ticks later, 1000 ms after that tick.
                        visibleSince = now
                    } else if (now - visibleSince >= visibleDurationMs) {
                        // Set before sending so a later tick can never fire a second impression.
                        finished = true
                        if (!impressionUrl.isNullOrBlank()) {
                            val url = impressionUrl
                            scope.launch {
                                // Only a PERSIST result is stored for a later retry, and only when
                                // a store was given.
                                if (beaconClient.send(url) == SendResult.PERSIST) {
                                    eventSink?.appendEvent(PendingLogEvent(0, System.currentTimeMillis(), url))
                                }
                            }
                        }
                        // Runs on the main thread even when the URL is blank, without waiting for
                        // the beacon.
                        onImpression?.invoke()
                        return
                    }
                } else {
                    // Any tick at 0% resets the timer, so the dwell time must be continuous.
                    visible = false
                }
                handler.postDelayed(this, 200L)
            }
        }, 200L)
    }

    companion object {

        /**
         * Adds [container] and those of its descendants that overlap [adContainer] on screen
         * to [obstructions]. Hidden or fully transparent views and views in [adScreenRects]
         * are skipped, together with their children.
         *
         * @param container the view to check
         * @param adContainer the ad view whose screen area is tested for overlap
         * @param obstructions output list of overlapping views with their screen rects
         * @param adScreenRects views that never count as obstructions
         */
        fun collectObstructions(
            container: View,
            adContainer: View,
            obstructions: ArrayList<Pair<View, Rect>>,
            adScreenRects: Set<View>,
        ) {
            // isShown also checks ancestors; returning here skips the whole subtree.
            if (!container.isShown || container.alpha <= 0f) return
            if (container in adScreenRects) return

            // Define BOTH rects if possible, do early math so we can exit out
            // of this potentLy expensive operation.
            val adLocation = IntArray(2)
            adContainer.getLocationOnScreen(adLocation)
            val adRect =
                Rect(adLocation[0], adLocation[1], adLocation[0] + adContainer.width, adLocation[1] + adContainer.height)

            val obsLocation = IntArray(2)
            container.getLocationOnScreen(obsLocation)
            val obsRect =
                Rect(obsLocation[0], obsLocation[1], obsLocation[0] + container.width, obsLocation[1] + container.height)

            // A view that does not overlap the ad is dropped together with its children.
            if (!Rect.intersects(obsRect, adRect)) return

            // Overlapping leaf views always count as obstructions
            if (container !is ViewGroup) {
                obstructions.add(container to obsRect)
                return
            }


            // If the container is a ViewGroup, then we add it as an obstructor only if it has a background or foreground
            val background = container.background
            // View.getForeground exists only from API 23.
            val foreground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) container.foreground else null
            // Drawable alpha is read only from API 19; before that, any background counts as
            // visible.
            val hasVisibleBackground = background != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || background.alpha > 0)
            val hasVisibleForeground = foreground != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || foreground.alpha > 0)
            if (hasVisibleBackground || hasVisibleForeground) {
                obstructions.add(container to obsRect)
            }

            // Traverse all children AFTER the parent is evaluated. We know that we should
            // traverse the children of the container because we've already checked
            // that it intersects with the adRect.
            for (i in 0 until container.childCount) {
                collectObstructions(container.getChildAt(i), adContainer, obstructions, adScreenRects)
            }
        }

        /**
         * Collects views that render above [adContainer] by walking UP from [child] through
         * its ancestor chain. At each ancestor level, checks which siblings are positioned
         * higher in Z-order (or drawn later at the same Z), then delegates to
         * [collectObstructions] for actual intersection checks and deeper traversal.
         * Stops at the first ancestor that is not a visible, non-transparent [ViewGroup].
         */
        fun collectObstructionsAbove(
            adContainer: View,
            child: View,
            obstructions: ArrayList<Pair<View, Rect>>,
            adScreenRects: Set<View>,
        ) {
            // Ends at the view root, whose parent is not a ViewGroup.
            val parent = child.parent as? ViewGroup ?: return
            if (parent.visibility != View.VISIBLE || parent.alpha <= 0f) return

            val childIndex = parent.indexOfChild(child)
            // Before API 21 every z is 0, so order falls back to child index.
            val childZ = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) child.z else 0f
            for (i in 0 until parent.childCount) {
                if (i == childIndex) continue
                val sibling = parent.getChildAt(i) ?: continue
                val siblingZ = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) sibling.z else 0f
                // At equal z, a later child is drawn later and sits on top, e.g. index 3 is above
                // index 1.
                val isAbove = if (siblingZ == childZ) i > childIndex else siblingZ > childZ
                if (isAbove) {
                    collectObstructions(sibling, adContainer, obstructions, adScreenRects)
                }
            }
            // Repeats one level up so the siblings of every ancestor are checked too.
            collectObstructionsAbove(adContainer, parent, obstructions, adScreenRects)
        }
    }
}
