/*
 * Gesture listener that records whether a single tap happened and when, in volatile fields that
 * other threads can read.
 */
package unnamed

import android.view.GestureDetector
import android.view.MotionEvent

internal class TapTracker : GestureDetector.SimpleOnGestureListener() {
    @Volatile
    var tapped = false

    @Volatile
    var lastTapTime = 0L
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        tapped = true
        lastTapTime = System.currentTimeMillis()
        return super.onSingleTapUp(e)
    }
}
