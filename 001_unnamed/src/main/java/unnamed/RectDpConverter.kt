/*
 * Keeps an application context and eight reusable Rect buffers, and converts pixel rects to dp
 * using the display density.
 */
package unnamed

import android.content.Context
import android.graphics.Rect

class RectDpConverter(context: Context) {
    /**
     * Density is read from this context on every call, so conversions follow the current display
     * metrics.
     */
    val appContext: Context = context.applicationContext
    val cutoutRect: Rect = Rect()
    val boundsRect: Rect = Rect()
    val visibleRect: Rect = Rect()
    val windowRect: Rect = Rect()
    val contentRect: Rect = Rect()
    val screenRect: Rect = Rect()
    val displayRect: Rect = Rect()
    val stableRect: Rect = Rect()

    // Converts a pixel rect into density-independent pixels, rounded to the nearest value
    fun convertToDp(rect: Rect, outRect: Rect): Unit {
        // With density 2.75, a left edge of 100 px gives 36.36, plus 0.5 is 36.86, and truncation
        // gives 36.
        val dpLeft = (rect.left.toFloat() / appContext.resources.displayMetrics.density + 0.5f).toInt()
        val dpTop = (rect.top.toFloat() / appContext.resources.displayMetrics.density + 0.5f).toInt()
        val dpRight = (rect.right.toFloat() / appContext.resources.displayMetrics.density + 0.5f).toInt()
        val dpBottom = (rect.bottom.toFloat() / appContext.resources.displayMetrics.density + 0.5f).toInt()

        // All four values are computed before set, so rect and outRect may be the same object.
        outRect.set(dpLeft, dpTop, dpRight, dpBottom)
    }
}
