/*
 * Emits every 500 ms whether the view is shown and has at least half its height in the global
 * visible rectangle. The loop runs until collection is cancelled.
 */
package net.almenex.renderer.internal

import android.graphics.Rect
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class VisibilityPollFlow(private val view: VastContainerView) {
    suspend fun emitVisibility(collector: FlowCollector<Boolean>) {
        val rect = Rect()
        while (true) {
            val visible = view.getGlobalVisibleRect(rect)
            // Integer division: 120 visible rows of a 250-pixel view give 48, below the threshold.
            // A zero height yields 0 and avoids division by zero.
            val visibilityPercentage = if (visible && view.height > 0) (rect.height() * 100 / view.height) else 0
            collector.emit(view.isShown && visible && visibilityPercentage >= 50)
            delay(500L)
        }
    }
}
