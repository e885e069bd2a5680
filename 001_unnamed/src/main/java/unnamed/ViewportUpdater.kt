package unnamed

import android.graphics.Rect
import kotlinx.coroutines.delay

/**
 * Updates the tracker's visibility state and layout metrics for new view bounds.
 *
 * After a short delay, refreshes the visible state, stores the bounds in the
 * tracker's metrics, converts each stored rect with `convertToDp` and posts a
 * new [ViewabilityEvent] as [LayoutChangeTracker.layoutState].
 *
 * @param tracker Tracker whose visibility and layout state are updated.
 * @param left Left edge of the view bounds.
 * @param top Top edge of the view bounds.
 * @param right Right edge of the view bounds.
 * @param bottom Bottom edge of the view bounds.
 */
class ViewportUpdater(
    private val tracker: LayoutChangeTracker,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
) {
    suspend fun run() {
        // Wait briefly before reading the view state
        delay(200)
        // Visible only while the view is shown and the tracker is active.
        tracker.visibilityState.value = tracker.view.isShown && tracker.active
        val viewRect = Rect(left, top, right, bottom)
        // Bounds (10, 20, 110, 70) give w 100 and h 50, so the rects below equal the bounds.
        val w = viewRect.width()
        val h = viewRect.height()
        with(tracker.metrics) {
            contentRect.set(left, top, left + w, top + h)
            convertToDp(contentRect, screenRect)

            // The initial rect is recorded only once
            if (!tracker.layoutPending) {
                // layoutPending is never cleared here, so only the first call fills displayRect
                // and stableRect.
                displayRect.set(left, top, left + w, top + h)
                convertToDp(displayRect, stableRect)
                tracker.layoutPending = true
            }

            visibleRect.set(left, top, left + w, top + h)
            convertToDp(visibleRect, windowRect)

            // Keeps only the size at origin: (0, 0, 100, 50) in the example.
            cutoutRect.set(0, 0, w, h)
            convertToDp(cutoutRect, boundsRect)

            tracker.layoutState.value = ViewabilityEvent(this)
        }
    }
}
